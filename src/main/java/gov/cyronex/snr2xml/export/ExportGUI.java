/*
 * Builds a Swing form that picks a departamento and municipio from an Oracle database, shows how
 * many active folios that pair has, and starts an ExportSIR export on a background thread. main
 * sets the connection fields, lays out the form, then loads departamentos, which opens the one
 * shared connection that the municipio and folio queries reuse. Choosing a departamento reloads
 * the municipio list. Choosing a municipio parses ids and names into static fields, which feed the
 * output file name and the Aceptar button. Combo items are "id-name" strings, and "--" means
 * nothing is selected.
 */
package gov.cyronex.snr2xml.export;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.jdbc.pool.OracleDataSource;

public class ExportGUI 
{
	static JTextField tNombreArchivo;
	static JComboBox cbxDepartamento;
	static JComboBox cbxMunicipio;
	static JTextField tMunicipio;
	static JTextField tNumeroFolio;
	static JTextField tPathArchivo;
	/**
	 * Opened by cargaComboDepartamento and reused by the later municipio and folio queries, so
	 * those queries need that load to have succeeded first.
	 */
	static Connection conn=null;
	/**
	 * Held in a field so the departamento listener can detach it and attach it again.
	 */
	static ActionListener actLisnrMun=null;
	static String sNombreDepartamento=null;
	static String sNombreMunicipio=null;
	/**
	 * idDepto and idMun are set only by numeroFolioActivos, so they hold the ids of the latest
	 * municipio selection.
	 */
	static String idDepto = null;
	static String idMun = null;
	static String sFecha = null;
	/**
	 * Holds the most recent export thread, which Cancelar checks.
	 */
	public static Thread proceso;
	static String serverName=null;
	static String databaseName=null;
	static String user=null;
	static String password=null;
	
	
	public static void main(String[] args) 
	{
		ExportGUI.leerParametros();
		JFrame fPrincipal=new JFrame();
		// Six rows of two cells, filled row by row in add order, so each label sits beside its
		// control.
		fPrincipal.getContentPane().setLayout(new GridLayout(6,2));
		fPrincipal.getContentPane().add(new JLabel("Nombre Archivo " + "Output"));
		Calendar fecha=Calendar.getInstance();
		tNombreArchivo=new JTextField();
		// fecha actual en formato yyyyMMdd
		sFecha=""+fecha.get(Calendar.YEAR)+""+((fecha.get(Calendar.MONTH)+1)<10?"0"+(fecha.get(Calendar.MONTH)+1):""+(fecha.get(Calendar.MONTH)+1))+""+(fecha.get(Calendar.DAY_OF_MONTH)<10?"0"+fecha.get(Calendar.DAY_OF_MONTH):""+fecha.get(Calendar.DAY_OF_MONTH));
		tNombreArchivo.setText("imp.reg.departamento.municipio."+ sFecha);
		fPrincipal.getContentPane().add(tNombreArchivo);
		fPrincipal.getContentPane().add(new JLabel("Ubicación"));
		JPanel jpUbicacion=new JPanel();
		jpUbicacion.setLayout(new BorderLayout());
		tPathArchivo=new JTextField();
		tPathArchivo.setText("c:");
		// The field can't be typed in, so only the directory chooser below changes it.
		tPathArchivo.setEditable(false);
		jpUbicacion.add(BorderLayout.CENTER,tPathArchivo);
		JButton jbtnPath=new JButton("...");
		jbtnPath.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				JFileChooser jfc=new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = jfc.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					tPathArchivo.setText(jfc.getSelectedFile().getAbsolutePath());
				}

			}
		});
		jpUbicacion.add(BorderLayout.EAST,jbtnPath);
		fPrincipal.getContentPane().add(jpUbicacion);
		fPrincipal.getContentPane().add(new JLabel("Departamento DANE"));
		cbxDepartamento=new JComboBox();
		cbxDepartamento.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				String temp=(String)((JComboBox)e.getSource()).getSelectedItem();
				// Refilling the municipio combo changes its selection, which would fire the
				// municipio listener and run folio counts midway through the refill.
				cbxMunicipio.removeActionListener(actLisnrMun);
				if(!temp.equals("--"))
				{
					cargaComboMunicipio(temp);
				}
				else
				{
					cbxMunicipio.removeAllItems();
					cbxMunicipio.addItem("--");
				}
				cbxMunicipio.addActionListener(actLisnrMun);

			}

		});
		fPrincipal.getContentPane().add(cbxDepartamento);
		fPrincipal.getContentPane().add(new JLabel("Municipio DANE"));
		cbxMunicipio=new JComboBox();
		actLisnrMun=new ActionListener()
		{

			public void actionPerformed(ActionEvent e) 
			{
				String temp=(String)((JComboBox)e.getSource()).getSelectedItem();
				if(!temp.equals("--"))
				{
					// This call must come first, because it sets the two name fields that the file
					// name on the next line reads.
					numeroFolioActivos();
					tNombreArchivo.setText("imp.reg."+sNombreDepartamento.trim().toLowerCase()+"."+sNombreMunicipio.trim().toLowerCase()+"."+sFecha);
				}
				else
				{
					tNombreArchivo.setText("imp.reg.departamento.municipio."+sFecha);
				}


			}

		};
		cbxMunicipio.addActionListener(actLisnrMun);
		fPrincipal.getContentPane().add(cbxMunicipio);
		JButton jBtnAceptar=new JButton("Aceptar");
		jBtnAceptar.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e) 
			{
				// Both combos must hold a real "id-name" item before export, because idDepto and
				// idMun come from the last municipio selection.
				if(cbxDepartamento.getSelectedItem().equals("--"))
				{
					JOptionPane.showMessageDialog(null, "Debe " +
							"seleccionar un Departamento", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				else if(cbxMunicipio.getSelectedItem().equals("--"))
				{
					JOptionPane.showMessageDialog(null, "Debe " +
							"seleccionar un Municipio", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				else
				{
					// ExportSIR runs as a Runnable on its own thread, so the form stays responsive
					// while the export runs.
					ExportSIR exportSir = new ExportSIR(user,password,databaseName,serverName,tNombreArchivo.getText(),idDepto,idMun);
					proceso = new Thread(exportSir);
					proceso.start();
				}

			}

		});
		JButton jBtnCancelar=new JButton("Cancelar");
		jBtnCancelar.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e) 
			{
				// A cancel prompt appears only while the export thread is still running. Clicking
				// with no export started does nothing.
				if(proceso!=null && proceso.isAlive())
				{
					int respuesta=JOptionPane.showConfirmDialog(null, "Desea cancelar?","parar proceso",JOptionPane.YES_NO_OPTION);
					if(respuesta==JOptionPane.YES_OPTION)
					{
						proceso.stop();
					}
				}

			}

		});
		fPrincipal.getContentPane().add(jBtnAceptar);
		fPrincipal.getContentPane().add(jBtnCancelar);
		fPrincipal.getContentPane().add(new JLabel("Numero Folios Activos"));
		tNumeroFolio=new JTextField();
		tNumeroFolio.setEditable(false);
		fPrincipal.getContentPane().add(tNumeroFolio);
		fPrincipal.addWindowListener(new WindowAdapter() 	
		{
			public void windowClosing(WindowEvent e) 
			{				
				// Exiting ends the whole process, including any running export thread.
				System.exit(0);
			}
		});
		// Called last because adding the first item selects it and fires the departamento
		// listener, which needs cbxMunicipio and actLisnrMun to exist already.
		cargaComboDepartamento();
		fPrincipal.setSize(600, 230);
		fPrincipal.setVisible(true);

	}


	private static void cargaComboDepartamento() 
	{

		try 
		{
			OracleDataSource ods = new OracleDataSource();
			ods.setDriverType("thin");
			ods.setServerName(serverName); 
			ods.setPortNumber(1521); 
			ods.setDatabaseName(databaseName);
			ods.setUser(user);
			ods.setPassword(password); 
			conn = ods.getConnection();
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery("select a.id_departamento,a.DPRT_NOMBRE from SIR_NE_DEPARTAMENTO a order by a.DPRT_NOMBRE");
			// "--" goes first, so it is selected at start and Aceptar refuses to run until a real
			// departamento is chosen.
			cbxDepartamento.addItem("--");	
			while (rset.next())
			{
				cbxDepartamento.addItem(rset.getString(1)+"-"+rset.getString(2));
			}
			rset.close();
			stmt.close();	
		} 
		catch (Exception e) 
		{
			// On failure the error is printed, and the combo keeps whatever items were added
			// before the exception.
			e.printStackTrace(System.out);
		}


	}


	public static void cargaComboMunicipio(String item) 
	{
		try 
		{
			// Only the first token, the id before the first hyphen, is used. For "7-NORTE" the
			// query gets "7".
			StringTokenizer st=new StringTokenizer(item,"-");
			// Emptied first, so that a failed query leaves no municipio of another departamento.
			cbxMunicipio.removeAllItems();
			cbxMunicipio.addItem("--");

			PreparedStatement stmt = conn.prepareStatement("select a.id_municipio,a.MNCP_NOMBRE from SIR_NE_MUNICIPIO a where a.ID_DEPARTAMENTO=? " +
					"order by a.MNCP_NOMBRE");
			stmt.setString(1, st.nextToken());
			ResultSet rset = stmt.executeQuery();
			while (rset.next())
			{
				cbxMunicipio.addItem(rset.getString(1)+"-"+rset.getString(2));
			}
			rset.close();
			stmt.close();	
		} 
		catch (Exception e) 
		{
			e.printStackTrace(System.out);
		}		
	}
	
	public static void numeroFolioActivos() 
	{
		try 
		{
			// Each selection splits on "-", giving the id first and then the name. "7-NORTE" gives
			// id "7" and name "NORTE".
			StringTokenizer  stDepto = new StringTokenizer((String)cbxDepartamento.getSelectedItem(),"-");
			StringTokenizer  stMun = new StringTokenizer((String)cbxMunicipio.getSelectedItem(),"-");
			idDepto = stDepto.nextToken();
			idMun = stMun.nextToken();
			sNombreDepartamento=stDepto.nextToken();
			sNombreMunicipio=stMun.nextToken();
			// Counts folios with id_estado 'S' whose zona registral matches on both zona and
			// circulo and lies in the chosen departamento and municipio.
			PreparedStatement stmt = conn.prepareStatement("select count(1) from sir_ne_folio fol join  sir_ne_zona_registral zr on fol.id_zona_registral = zr.id_zona_registral and fol.id_circulo = zr.id_circulo where fol.id_estado='S' and zr.id_departamento=? and zr.id_municipio=?");
			stmt.setString(1, idDepto);
			stmt.setString(2, idMun);
			ResultSet rset = stmt.executeQuery();
			// A count query returns a single row, so the field is set once.
			while (rset.next())
			{
				tNumeroFolio.setText(rset.getString(1));
			}
			rset.close();
			stmt.close();		
		} 
		catch (Exception e) 
		{					
			e.printStackTrace(System.out);			
		}		
	}

	/**
	 * Sets the four connection fields that cargaComboDepartamento uses. main calls it before
	 * anything opens the connection.
	 */
	private static void leerParametros()
	{
		serverName="192.168.200.7";
		databaseName="snr3";
		user="snr2xml";
		password="CHANGE_ME";
	}
	
	/**
	 * The names shown come from the latest municipio selection, and msg is appended under the
	 * "archivo" line.
	 */
	public static void mensajeFinalizacion(String msg)
	{
		JOptionPane.showMessageDialog(null, "Proceso finalizado para " + sNombreMunicipio+" ("+sNombreDepartamento+")\n"+
				"archivo:\n"+msg, "Información", JOptionPane.INFORMATION_MESSAGE);
	}
}
