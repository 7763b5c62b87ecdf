/*
 * Exports registry folios from an Oracle schema into an XML file, as a Runnable meant to run off
 * the calling thread. run calls generarxml_nuevo, which has a stored procedure build the whole
 * document as a CLOB and copies its bytes to the output file. generarxml_antes instead builds the
 * document row by row through a SAX TransformerHandler, running further queries for each folio to
 * nest its addresses, owners and documents inside it. Both open their own connection through
 * conectar from the fields the constructor set, and both name the file from
 * ExportGUI.tPathArchivo, FS and archivo at the moment of writing. Progress and results go to
 * static ExportGUI members, Swing dialogs and standard output.
 */
package gov.cyronex.snr2xml.export;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.pool.OracleDataSource;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Fields are written only by the constructors and only read by the export methods, so one instance
 * can be run more than once with the same settings.
 */
public class ExportSIR implements Runnable {

	/**
	 * user, pwd, databaseName and serverName are read only by conectar, which opens a new
	 * connection on each call.
	 */
	String user = null;
	String pwd = null;
	String databaseName = null;
	String serverName = null;
    /**
     * Base name of the output file: ".xml" is appended, and the folder is read from
     * ExportGUI.tPathArchivo when the file is opened, not when the object is built.
     */
    String archivo = null;
	/**
	 * depto and mun are bound as the first two procedure arguments in generarxml_nuevo and
	 * compared with zr.id_departamento and zr.id_municipio in generarxml_antes; the five-argument
	 * constructor leaves both null.
	 */
	String depto = null;
	String mun = null;
	/**
	 * Captured once, at construction, from the text of ExportGUI.tNumeroFolio, before
	 * generarxml_nuevo overwrites that text with a status message; it is only shown again inside
	 * progress text.
	 */
	String NumeroTotal = null;
	/**
	 * Platform path separator placed between the folder and the file name, e.g. "/" on Unix-like
	 * systems.
	 */
	static final String FS = System.getProperty("file.separator");
	
	/**
	 * Sets only the connection settings and the file name; depto, mun and NumeroTotal stay null.
	 */
	public ExportSIR(String _user, String _pwd, String _databaseName, String _serverName, String _archivo) {
		user = _user;
		pwd = _pwd;
		databaseName = _databaseName;
		serverName = _serverName;
		archivo = _archivo;
	}

	/**
	 * Reads tNumeroFolio here, so the object has to be built before an export starts writing
	 * status messages into that field.
	 */
	public ExportSIR(String _user, String _pwd, String _databaseName, String _serverName, String _archivo, String tempDepto, String tempMun) {
		user = _user;
		pwd = _pwd;
		databaseName = _databaseName;
		serverName = _serverName;
		archivo = _archivo;
		depto = tempDepto;
		mun = tempMun;
		NumeroTotal = ExportGUI.tNumeroFolio.getText();
	}

	/**
	 * Thread entry point; it drives generarxml_nuevo, which already reports its own exceptions, so
	 * this dialog covers only what escapes that method.
	 */
	public void run() {
		try {
			generarxml_nuevo();	
		}catch (Exception e) {
			JOptionPane.showMessageDialog(null,String.valueOf(e.getMessage()), "Error creando XML", JOptionPane.ERROR_MESSAGE);
			
		}
	}

	// Completes a partial date and normalizes it to yyyy-MM-dd
	private String validaFecha(String _fecha) {		
	    // Splits on "-" and pads short input before the full check. One token: under four
	    // characters it is taken as a day, so "15" becomes "1900-01-15"; otherwise as a year, so
	    // "2005" becomes "2005-01-01". Two tokens: "03-15" becomes "1900-03-15" and "2005-03"
	    // becomes "2005-03-01". The padded text is checked again by the recursive call.
	    StringTokenizer stFecha = new StringTokenizer(_fecha,"-");
	    String sFecha = "";
	    if (stFecha.countTokens()<3) {
	    	String dato1 = "";
	    	switch (stFecha.countTokens()) {
	    		case 1:		dato1 = stFecha.nextToken();
	    					if (dato1.length()<4)
	    						sFecha = "1900-01-"+_fecha;
	    					else
	    						sFecha = _fecha+"-01-01";
							break;
	    		case 2: 	dato1 = stFecha.nextToken();
						  	if (dato1.length()<4)
						  		sFecha = "1900-"+_fecha;
						  	else
						  		sFecha = _fecha+"-01";
		  					break;
	    	}
		    return validaFecha(sFecha);
	    }
	    // Only the first three tokens are read. Any token that is not an integer makes the method
	    // return the empty string it started with: " " is padded to "1900-01- ", and the blank day
	    // then fails to parse.
	    try {
	    	String aTemp = stFecha.nextToken();
	    	int mes = Integer.parseInt(stFecha.nextToken());
		    int dia = Integer.parseInt(stFecha.nextToken());
		    int ano = Integer.parseInt(aTemp);
		    // Years shorter than four digits are taken as 19xx, and anything still below 1900 is
		    // raised to 1900; e.g. "85-2-29" gives year 1985.
		    if (aTemp.length()<4)
		    	ano = 1900+ano;
		    if (ano <1900)
		    	ano = 1900;
		    // Out-of-range months and days fall back to 1, and February 29 becomes 28 in every
		    // year, so "85-2-29" ends as "1985-02-28".
		    if ((mes <=0) || (mes>12 ))
		    	mes = 1;
		    if ((dia <=0) || (dia>31 ))
		    	dia = 1;
		    if (mes == 2)
		    	if (dia == 29)
		    		dia = 28;
		    // Month and day are zero-padded to two digits; e.g. "5-3-4" gives "1905-03-04".
		    sFecha=""+ano+"-"+(mes<10?"0"+mes:""+mes)+"-"+(dia<10?"0"+dia:""+dia);
	    }catch (Exception e) {
	    	
	    }
	    return sFecha;
	}
	
	/**
	 * Thin driver on the fixed port 1521; the caller owns the returned connection and closes it.
	 */
	private Connection conectar() throws SQLException {
		OracleDataSource ods = new OracleDataSource();
		ods.setDriverType("thin");
		ods.setServerName(serverName);
		ods.setPortNumber(1521);
		ods.setDatabaseName(databaseName);
		ods.setUser(user);
		ods.setPassword(pwd);
		return ods.getConnection();
	}

	/**
	 * Delegates the whole XML build to the database: the procedure fills a CLOB out parameter,
	 * which is then copied to the file unchanged.
	 */
	public void generarxml_nuevo(){
		Connection conn = null;
		OracleCallableStatement cst = null;
		Clob xml = null;
		FileOutputStream fos = null;
		try {	
			// Overwrites the field NumeroTotal was read from; the text stays until the export ends
			// or fails.
			ExportGUI.tNumeroFolio.setText("Generando XML...");
			conn = conectar();
			// Two input parameters and one CLOB output; the outputs can only be read after
			// execute.
			cst = (OracleCallableStatement) conn.prepareCall("{call SIR.SP_GENERA_XML_SNR(?,?,?)}");
			cst.setString(1,depto);
			cst.setString(2,mun);
			cst.registerOutParameter(3, OracleTypes.CLOB);
			cst.execute();
			xml = cst.getCLOB(3);			
			try {	
				// The path is built from the GUI field at this moment, so a change to it before
				// this point redirects the file.
				File file = new File(ExportGUI.tPathArchivo.getText() + FS + archivo + ".xml");
			    fos = new FileOutputStream(file);
			    // getAsciiStream yields the CLOB content as a byte stream, and those bytes are
			    // written to the file as they are.
			    InputStream inStream = xml.getAsciiStream();

	            // buffer sized to the whole CLOB, and at least one byte: an empty buffer would make
	            // read return 0 for ever on an empty CLOB
	            int size = (int) xml.length();
	            byte[] buffer = new byte[Math.max(size, 1)];

	            int length = -1;
	            // A read may return fewer bytes than the buffer holds, so the loop runs until read
	            // returns -1; e.g. a 10-byte CLOB read in chunks of 6 and 4 gives two writes.
	            while ((length = inStream.read(buffer)) != -1) {
	                fos.write(buffer, 0, length);
	            }
	            inStream.close();
			} catch (IOException ex) {
				// An IOException is reported in its own dialog, and the completion messages below
				// are skipped: no complete file was written.
				JOptionPane.showMessageDialog(null,String.valueOf(ex.getMessage()), "Error creando XML", JOptionPane.ERROR_MESSAGE);
				return;
		    } finally {
		        // Runs on success and after an IOException; an error thrown by close itself goes
		        // to the outer catch.
		        if (fos != null) {
		          fos.close();
		        }
			}
			// Reached only after the copy completed and the stream was closed.
			ExportGUI.tNumeroFolio.setText("Terminó generación XML!");
			System.out.println("Proceso finalizado. Archivo:\n" + ExportGUI.tPathArchivo.getText() + FS + archivo + ".xml");
			// mensajeFinalizacion receives the full path of the written file.
			ExportGUI.mensajeFinalizacion(ExportGUI.tPathArchivo.getText() + FS + archivo + ".xml");
		} catch (Exception e) {
			// Database errors, such as the procedure failing, end here; the status field then
			// still reads "Generando XML...".
			JOptionPane.showMessageDialog(null,String.valueOf(e.getMessage()), "Error creando XML", JOptionPane.ERROR_MESSAGE);
		} finally {
			// The statement is closed before its connection, and each close has its own catch so a
			// failure in one does not skip the other.
			if (cst != null)
				try {
					cst.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Builds the document itself: the root and FOLIOS are opened, helper tables are ensured, then
	 * each folio from the main query is written with nested DIRECCIONES, PROPIETARIOS and
	 * DOCUMENTOS read by per-folio queries. SAX calls must stay balanced and in this order,
	 * because the handler serializes each event as it arrives.
	 */
	public void generarxml_antes(){
		Connection conn = null;
		try {
			// written in ISO-8859-1, the encoding that the serializer declares below
			OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(ExportGUI.tPathArchivo.getText() + FS + archivo + ".xml"), "ISO-8859-1");
			StreamResult streamResult = new StreamResult(fw);
			// The cast needs the factory in use to implement SAXTransformerFactory, as the JDK
			// default does.
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			// An identity TransformerHandler: the SAX events sent to hd are serialized straight
			// into streamResult.
			TransformerHandler hd = tf.newTransformerHandler();
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The result has to be set before startDocument, since output starts with the first
			// event.
			hd.setResult(streamResult);
			hd.startDocument();
			// One AttributesImpl is passed to every element; nothing is ever added to it, so all
			// elements come out without attributes.
			AttributesImpl atts = new AttributesImpl();
			hd.startElement("", "", "PREDIO_REGISTRO_SIR", atts);
			hd.startElement("", "", "FOLIOS", atts);
			conn = conectar();
			// stmt serves the helper-table checks and stays open until the end of the method.
			Statement stmt = conn.createStatement();  
			// Failures while preparing the helper tables are printed and the export goes on; the
			// owner queries below read SIR_NE_NATURALEZA_JURIDICA_T and
			// SIR_NE_NATURALEZA_JURIDICA_P.
			try {
				// user_tables lists only tables owned by the connected user; a count below 1 means
				// the copy is absent, so it is created once and later runs reuse it as it is.
				ResultSet rset = stmt.executeQuery("select count(*) from user_tables where table_name ='SIR_NE_NATURALEZA_JURIDICA_T'");
				rset.next();       		
				String DDL = "";
				if (rset.getInt(1) < 1) {
					// CREATE TABLE AS SELECT copies the rows whose ID_NATURALEZA_JURIDICA is in
					// the fixed list; an edit to the list reaches a database only if the table
					// does not exist there yet.
					DDL = "create table SIR_NE_NATURALEZA_JURIDICA_T AS select * from SIR_NE_NATURALEZA_JURIDICA ";
					DDL = DDL + " WHERE ID_NATURALEZA_JURIDICA in ('0100','0101','0102','0103','0104','0105','0106',";
					DDL = DDL + "'0107','0108','0110','0111','0112','0113','0114','0115','0116','0117','0118','0119',";
					DDL = DDL + "'0120','0121','0122','0123','0124','0125','0127','0128','0129','0130','0131','0132',";
					DDL = DDL + "'0133','0134','0135','0136','0137','0138','0139','0140','0141','0142','0143','0144',";
					DDL = DDL + "'0145','0146','0148','0149','0150','0151','0152','0153','0154','0155','0156','0157',";
					DDL = DDL + "'0158','0159','0160','0161','0162','0163','0164','0165','0166','0167','0168','0169',";
					DDL = DDL + "'0300','0302','0308','0316','0317','0322','0349','0713','0717','0721','0841','0843','0906',";
					DDL = DDL + "'0907','0913','0918','0919','0920','0924','100','101','102','103','104','105','106',";
					DDL = DDL + "'107','108','109','110','111','112','113','114','115','116','117','118','119','120',";
					DDL = DDL + "'121','151','152','153','160','170','171','180','181','191','300','301','302','313',";
					DDL = DDL + "'700','701','713','871','911','912','913','914','920')";
					stmt.execute(DDL);
					// Index on the copy's key column, the column the owner queries join on.
					DDL = "create index idx_NAT_JUR_T on SIR_NE_NATURALEZA_JURIDICA_T(ID_NATURALEZA_JURIDICA)";
					stmt.execute(DDL);
					System.out.println("creación de tablas de propietarios T");
				}
				rset = stmt.executeQuery("select count(*) from user_tables where table_name ='SIR_NE_NATURALEZA_JURIDICA_P'");
				rset.next();      	
				if (rset.getInt(1) < 1) {
					DDL = "create table SIR_NE_NATURALEZA_JURIDICA_P AS select * from SIR_NE_NATURALEZA_JURIDICA ";
					// The quote opened at the end of this fragment closes in the next one, so the
					// last values are '150', '351' and '751'.
					DDL = DDL + "WHERE ID_NATURALEZA_JURIDICA in ('0109','0126','0147','0301','0307','0309','0332','0348','150','";
					DDL = DDL + "351','751')";
					stmt.execute(DDL);
					DDL = "create index idx_NAT_JUR_P on SIR_NE_NATURALEZA_JURIDICA_P(ID_NATURALEZA_JURIDICA)";
					stmt.execute(DDL);
					System.out.println("creación de tablas de propietarios P");
				}
				rset.close();
			} catch (Exception e) {
				System.out.println("Fallo la creación de tablas de propietarios");
				e.printStackTrace(System.out);
			}
			// substr(id_matricula,5) drops the first four characters, e.g. "050-1234" gives
			// "1234". LPAD pads codes, so department 5 becomes "05" and municipality 1 becomes
			// "001". FLI_VALOR is always 0, and id_tipo_predio 1 maps to 'U', 2 to 'R' and
			// anything else to 'U'.
			PreparedStatement psFolio = conn.prepareStatement("select fol.id_circulo AS zona, substr(fol.id_matricula,5) AS FLI_MATRICULA,"+
					"nvl(fol.flio_cod_catastral,' ') AS FLI_NO_PREDIAL,"+
					"LPAD(zr.id_departamento,2,'0') AS DPT_CODIGO, LPAD(zr.id_municipio,3,'0')  AS MUN_CODIGO,"+
					" nvl(0,0) AS FLI_VALOR,"+
					"DECODE(fol.id_tipo_predio,1,'U',2,'R','U') AS FLI_TIPO_PREDIO "+
					"from sir_ne_folio fol join  sir_ne_zona_registral zr on fol.id_zona_registral = zr.id_zona_registral "+
					"and fol.id_circulo = zr.id_circulo where fol.id_estado='S' "+					
					"and zr.id_departamento=? and zr.id_municipio=?");
			psFolio.setString(1, depto);
			psFolio.setString(2, mun);
			ResultSet rset = psFolio.executeQuery();
			String sTemp = "";
			String sMatriculaID = ""; 
			// Number of folios finished so far, shown in the progress text.
			int count = 0;
			// One FLI_FOLIO_SIR per active folio of the chosen department and municipality, with
			// its children always in the same order.
			while (rset.next()){
				hd.startElement("", "", "FLI_FOLIO_SIR", atts);
				// Nulls become "" before characters(), since toCharArray cannot be called on null.
				sTemp = rset.getString(1)==null?"":rset.getString(1);
	            hd.startElement("", "", "ZRE_ID", atts);
	            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
	            hd.endElement("", "", "ZRE_ID");
				sTemp = rset.getString(2)==null?"":rset.getString(2);
	            hd.startElement("", "", "FLI_MATRICULA", atts);
	            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
	            hd.endElement("", "", "FLI_MATRICULA");
	            // Rebuilt key, zone plus "-" plus the trimmed matricula, e.g. "050" and "1234"
	            // give "050-1234"; every later query for this folio embeds it as a quoted literal.
	            sMatriculaID = rset.getString(1)+"-"+sTemp; 
				sTemp = rset.getString(3)==null?"":rset.getString(3);
	            hd.startElement("", "", "FLI_NO_PREDIAL", atts);
	            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
	            hd.endElement("", "", "FLI_NO_PREDIAL");
				sTemp = rset.getString(4)==null?"":rset.getString(4);
	            hd.startElement("", "", "DPT_CODIGO", atts);
	            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
	            hd.endElement("", "", "DPT_CODIGO");
				sTemp = rset.getString(5)==null?"":rset.getString(5);
	            hd.startElement("", "", "MUN_CODIGO", atts);
	            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
	            hd.endElement("", "", "MUN_CODIGO");
	            // Written as an empty element with no text.
	            hd.startElement("", "", "FLI_PORCENTAJE_PROP", atts);
	            hd.endElement("", "", "FLI_PORCENTAJE_PROP");
				sTemp = rset.getString(6)==null?"":rset.getString(6);
	            hd.startElement("", "", "FLI_VALOR", atts);
	            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
	            hd.endElement("", "", "FLI_VALOR");
				sTemp = rset.getString(7)==null?"":rset.getString(7);
	            hd.startElement("", "", "FLI_TIPO_PREDIO", atts);
	            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
	            hd.endElement("", "", "FLI_TIPO_PREDIO");
	            // The inner select keeps only the highest id_direccion of this folio, so only the
	            // address rows with that id are returned; nvl turns null parts into a single
	            // space.
	            Statement stmt1 = conn.createStatement();
	            ResultSet rset1 = stmt1.executeQuery("select nvl(a.drcc_especificacion,' ') AS DIR_ESPECIFICACION,"+
	            		"nvl(a.id_eje,' ') AS DIR_TIPO_EJE1,"+
	            		"nvl(a.drcc_valor_eje,' ') AS DIR_VALOR_EJE1,"+
	            		"NVL(a.id_eje1,' ') AS DIR_TIPO_EJE2, "+
	            		"nvl(a.drcc_valor_eje1,' ') AS DIR_VALOR_EJE2 "+
	            		"FROM   sir_ne_direccion a join (select max(a.id_direccion) direccion "+
	            		"from sir_ne_direccion a WHERE  a.id_matricula ='"+sMatriculaID+"') b on "+
	            		"a.id_direccion = b.direccion  " +
	            		"WHERE  a.id_matricula = '"+sMatriculaID+"'");
	            // Clearing keeps atts empty before the next group of elements.
	            atts.clear();
	            hd.startElement("", "", "DIRECCIONES", atts);
	            // A folio with no address still gets an empty DIRECCIONES element.
	            while (rset1.next()){
	            	hd.startElement("", "", "DIR_DIRECCION_SIR", atts);
					sTemp = rset1.getString(1)==null?"":rset1.getString(1);
		            hd.startElement("", "", "DIR_ESPECIFICACION", atts);
		            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
		            hd.endElement("", "", "DIR_ESPECIFICACION");
					sTemp = rset1.getString(2)==null?"":rset1.getString(2);
		            hd.startElement("", "", "DIR_TIPO_EJE1", atts);
		            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
		            hd.endElement("", "", "DIR_TIPO_EJE1");
					sTemp = rset1.getString(3)==null?"":rset1.getString(3);
		            hd.startElement("", "", "DIR_VALOR_EJE1", atts);
		            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
		            hd.endElement("", "", "DIR_VALOR_EJE1");
					sTemp = rset1.getString(4)==null?"":rset1.getString(4);
		            hd.startElement("", "", "DIR_TIPO_EJE2", atts);
		            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
		            hd.endElement("", "", "DIR_TIPO_EJE2");
					sTemp = rset1.getString(5)==null?"":rset1.getString(5);
		            hd.startElement("", "", "DIR_VALOR_EJE2", atts);
		            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
		            hd.endElement("", "", "DIR_VALOR_EJE2");
		            hd.endElement("", "", "DIR_DIRECCION_SIR");
	            }
	            hd.endElement("", "", "DIRECCIONES");
	            // The statement is closed and recreated for each per-folio section, so no section
	            // reads another's result set.
	            rset1.close();
	            stmt1.close();
	            stmt1 = conn.createStatement();
	            // Owner names: set b, built below, is matched by name to set c, which holds the
	            // document data; the query returns four name and percentage columns plus type and
	            // document.
	            String sSQLTemp = "select b.CIU_NOMBRE,b.CIU_APELLIDO1,b.CIU_APELLIDO2, 0 AS ANC_PORCENTAJE, ";
	            sSQLTemp = sSQLTemp + " c.CIU_TIPO_DOCUMENTO,c.CIU_DOCUMENTO ";
				sSQLTemp = sSQLTemp + " from (select * from ( ";
				sSQLTemp = sSQLTemp + " select nvl(ced.cddn_nombre,' ') AS CIU_NOMBRE,  nvl(ced.cddn_apellido1,' ') AS CIU_APELLIDO1,  nvl(ced.cddn_apellido2,' ') AS CIU_APELLIDO2 ";
				sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT, ";
				// First part of b: citizens with NTCD_ROL_PERSONA 'A' on the highest annotation of
				// this folio whose naturaleza is in the _T copy.
				sSQLTemp = sSQLTemp + " (SELECT MAX(TO_NUMBER(ID_ANOTACION)) ANOTACION FROM SIR_NE_ANOTACION AN, SIR_NE_NATURALEZA_JURIDICA_T NJ WHERE AN.ID_MATRICULA = '"+sMatriculaID+"' ";
				sSQLTemp = sSQLTemp + " AND AN.ID_NATURALEZA_JURIDICA = NJ.ID_NATURALEZA_JURIDICA ) AN, SIR_NE_ANOTACION_CIUDADANO CIU, SIR_NE_CIUDADANO CED ";
				sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION = AN.ANOTACION ";
				sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = '"+sMatriculaID+"' ";
				sSQLTemp = sSQLTemp + " AND ANT.ID_ANOTACION = CIU.ID_ANOTACION ";
				sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = CIU.ID_MATRICULA ";
				sSQLTemp = sSQLTemp + " AND CIU.ID_CIUDADANO = CED.ID_CIUDADANO ";
				sSQLTemp = sSQLTemp + " AND CIU.NTCD_ROL_PERSONA = 'A' ";
				sSQLTemp = sSQLTemp + " ) ";
				// UNION adds citizens with role 'A' on later annotations whose naturaleza is in
				// the _P copy.
				sSQLTemp = sSQLTemp + " UNION ";
				sSQLTemp = sSQLTemp + " ( ";
				sSQLTemp = sSQLTemp + " select nvl(ced.cddn_nombre,' ') AS CIU_NOMBRE,  nvl(ced.cddn_apellido1,' ') AS CIU_APELLIDO1,  nvl(ced.cddn_apellido2,' ') AS CIU_APELLIDO2 ";
				sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT, ";
				// NVL(...,0) makes the bound 0 when the folio has no _T annotation, so in that
				// case every annotation counts as later.
				sSQLTemp = sSQLTemp + " (SELECT NVL(MAX(TO_NUMBER(ID_ANOTACION)),0) ANOTACION FROM SIR_NE_ANOTACION AN, SIR_NE_NATURALEZA_JURIDICA_T NJ WHERE AN.ID_MATRICULA = '"+sMatriculaID+"'  ";
				sSQLTemp = sSQLTemp + " AND AN.ID_NATURALEZA_JURIDICA = NJ.ID_NATURALEZA_JURIDICA   "; 
				sSQLTemp = sSQLTemp + "   ) AN, SIR_NE_ANOTACION_CIUDADANO CIU, SIR_NE_CIUDADANO CED, SIR_NE_NATURALEZA_JURIDICA_P NJP ";
				sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION > AN.ANOTACION ";
				sSQLTemp = sSQLTemp + "  AND ANT.ID_MATRICULA = '"+sMatriculaID+"' AND NJP.ID_NATURALEZA_JURIDICA =  ANT.ID_NATURALEZA_JURIDICA AND ANT.ID_ANOTACION = CIU.ID_ANOTACION ";
				sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = CIU.ID_MATRICULA ";
				sSQLTemp = sSQLTemp + " AND CIU.ID_CIUDADANO = CED.ID_CIUDADANO ";
				sSQLTemp = sSQLTemp + " AND CIU.NTCD_ROL_PERSONA = 'A' ";
				sSQLTemp = sSQLTemp + " ) ";
				// Oracle applies UNION and MINUS left to right, so the role 'DE' names from both
				// kinds of annotation are taken away from the union of the two earlier parts.
				sSQLTemp = sSQLTemp + " MINUS ";
				sSQLTemp = sSQLTemp + " ( ";
				sSQLTemp = sSQLTemp + " select nvl(ced.cddn_nombre,' ') AS CIU_NOMBRE,  nvl(ced.cddn_apellido1,' ') AS CIU_APELLIDO1,  nvl(ced.cddn_apellido2,' ') AS CIU_APELLIDO2 ";
				sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT, ";
				sSQLTemp = sSQLTemp + " (SELECT NVL(MAX(TO_NUMBER(ID_ANOTACION)),0) ANOTACION FROM SIR_NE_ANOTACION AN, SIR_NE_NATURALEZA_JURIDICA_T NJ WHERE AN.ID_MATRICULA = '"+sMatriculaID+"' ";
				sSQLTemp = sSQLTemp + " AND AN.ID_NATURALEZA_JURIDICA = NJ.ID_NATURALEZA_JURIDICA  ";
				sSQLTemp = sSQLTemp + "  ) AN, SIR_NE_ANOTACION_CIUDADANO CIU, SIR_NE_CIUDADANO CED, SIR_NE_NATURALEZA_JURIDICA_P NJP ";
				sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION > AN.ANOTACION ";
					sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = '"+sMatriculaID+"' AND NJP.ID_NATURALEZA_JURIDICA =  ANT.ID_NATURALEZA_JURIDICA AND ANT.ID_ANOTACION = CIU.ID_ANOTACION ";
					sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = CIU.ID_MATRICULA ";
					sSQLTemp = sSQLTemp + " AND CIU.ID_CIUDADANO = CED.ID_CIUDADANO ";
					sSQLTemp = sSQLTemp + " AND CIU.NTCD_ROL_PERSONA = 'DE' ";
					sSQLTemp = sSQLTemp + " union ";
					sSQLTemp = sSQLTemp + " select nvl(ced.cddn_nombre,' ') AS CIU_NOMBRE,  nvl(ced.cddn_apellido1,' ') AS CIU_APELLIDO1,  nvl(ced.cddn_apellido2,' ') AS CIU_APELLIDO2 ";
					sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT, ";
					sSQLTemp = sSQLTemp + " (SELECT MAX(TO_NUMBER(ID_ANOTACION)) ANOTACION FROM SIR_NE_ANOTACION AN, SIR_NE_NATURALEZA_JURIDICA_T NJ WHERE AN.ID_MATRICULA = '"+sMatriculaID+"' ";
					sSQLTemp = sSQLTemp + " AND AN.ID_NATURALEZA_JURIDICA = NJ.ID_NATURALEZA_JURIDICA     ) AN, SIR_NE_ANOTACION_CIUDADANO CIU, SIR_NE_CIUDADANO CED ";
					sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION = AN.ANOTACION ";
					sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = '"+sMatriculaID+"' ";
					sSQLTemp = sSQLTemp + " AND ANT.ID_ANOTACION = CIU.ID_ANOTACION ";
					sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = CIU.ID_MATRICULA ";
					sSQLTemp = sSQLTemp + " AND CIU.ID_CIUDADANO = CED.ID_CIUDADANO ";
					sSQLTemp = sSQLTemp + " AND CIU.NTCD_ROL_PERSONA = 'DE' ";
					// Set c holds each distinct name and document of any citizen linked to this
					// folio. Types CC, CE and TI stay as they are, NIT becomes NI, PS becomes PA,
					// and any other type gives ' ' for both the type and the number.
					sSQLTemp = sSQLTemp + " )) b, (select distinct * from (select nvl(c.cddn_nombre,' ') AS CIU_NOMBRE,  nvl(c.cddn_apellido1,' ') AS CIU_APELLIDO1,  nvl(c.cddn_apellido2,' ') AS CIU_APELLIDO2,";
					sSQLTemp = sSQLTemp + " CASE WHEN (c.cddn_tipo_documento = 'CC') THEN 'CC' ";
					sSQLTemp = sSQLTemp + " WHEN (c.cddn_tipo_documento= 'CE') THEN 'CE' ";
					sSQLTemp = sSQLTemp + " WHEN (c.cddn_tipo_documento = 'NIT') THEN 'NI' ";
					sSQLTemp = sSQLTemp + " WHEN (c.cddn_tipo_documento = 'PS') THEN 'PA' ";
					sSQLTemp = sSQLTemp + " WHEN (c.cddn_tipo_documento = 'TI') THEN 'TI' ";
					sSQLTemp = sSQLTemp + " ELSE ' ' ";
					sSQLTemp = sSQLTemp + " END AS CIU_TIPO_DOCUMENTO, ";
					sSQLTemp = sSQLTemp + " CASE WHEN (c.cddn_tipo_documento = 'CC') THEN nvl(c.cddn_documento,' ') ";
					sSQLTemp = sSQLTemp + " WHEN ( c.cddn_tipo_documento= 'CE') THEN nvl(c.cddn_documento,' ') ";
					sSQLTemp = sSQLTemp + " WHEN (c.cddn_tipo_documento = 'NIT') THEN nvl(c.cddn_documento,' ') ";
					sSQLTemp = sSQLTemp + " WHEN (c.cddn_tipo_documento = 'PS') THEN nvl(c.cddn_documento,' ') ";
					sSQLTemp = sSQLTemp + " WHEN (c.cddn_tipo_documento = 'TI') THEN nvl(c.cddn_documento,' ') ";
					sSQLTemp = sSQLTemp + " ELSE ' '  ";
					sSQLTemp = sSQLTemp + " END AS CIU_DOCUMENTO "; 
					sSQLTemp = sSQLTemp + " from SIR_NE_ANOTACION_CIUDADANO b, SIR_NE_CIUDADANO c where b.ID_MATRICULA = '"+sMatriculaID+"'  AND b.ID_CIUDADANO = c.ID_CIUDADANO)) c "; 
					// Joining on all three name parts can give one name several rows, one per
					// document; ordering by type descending puts 'TI', 'PA', 'NI', 'CE', 'CC' and
					// then ' ' in that order.
					sSQLTemp = sSQLTemp + " where b.CIU_NOMBRE=c.CIU_NOMBRE and b.CIU_APELLIDO1=c.CIU_APELLIDO1 and b.CIU_APELLIDO2=c.CIU_APELLIDO2 order by c.CIU_TIPO_DOCUMENTO desc";
					rset1 = stmt1.executeQuery(sSQLTemp);
		            atts.clear();
		            hd.startElement("", "", "PROPIETARIOS", atts);
		            String unicos = "@@@";
		            boolean bEntro = false;
		            // With that order the first row of each name is kept and later ones are
		            // skipped, e.g. a name with a 'CC' row and a ' ' row keeps the 'CC' document.
		            while (rset1.next()){
		            	// Set before the duplicate check, so any returned row, even a skipped one,
		            	// prevents both fallback queries.
		            	bEntro = true;
		            	// unicos starts with "@@@", so a stored key is never found at index 0 and
		            	// any hit returns a position above 0. Keys are "apellido1 apellido2
		            	// nombre" followed by "@@", so after names A, B and C the string is "@@@B
		            	// C A@@". The key is looked up between "@@" marks, so one that is only part
		            	// of a stored key is not taken for it.
		            	if (unicos.indexOf("@@"+rset1.getString(2)+" "+rset1.getString(3)+" "+rset1.getString(1)+"@@")>0)
		            		continue;
		            	unicos += rset1.getString(2)+" "+rset1.getString(3)+" "+rset1.getString(1)+"@@";
		            	hd.startElement("", "", "CIU_CIUDADANO_SIR", atts);
		            	// A null, "S" or blank type is written empty.
		            	sTemp = (rset1.getString(5)==null || rset1.getString(5).equals("S") || rset1.getString(5).trim().equals(""))?"":rset1.getString(5);
			            hd.startElement("", "", "CIU_TIPO_DOCUMENTO", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "CIU_TIPO_DOCUMENTO");
		            	// The number is written only when the type column is not blank, so a
		            	// number without a type comes out empty.
		            	sTemp = (rset1.getString(6)==null || rset1.getString(5)==null || rset1.getString(5).trim().equals(""))?"":rset1.getString(6);
			            hd.startElement("", "", "CIU_DOCUMENTO", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "CIU_DOCUMENTO");
			            sTemp = rset1.getString(2)==null?"":rset1.getString(2);
						hd.startElement("", "", "CIU_APELLIDO1", atts);
						hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "CIU_APELLIDO1");
			            sTemp = rset1.getString(3)==null?"":rset1.getString(3);
						hd.startElement("", "", "CIU_APELLIDO2", atts);
						hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "CIU_APELLIDO2");
			            sTemp = rset1.getString(1)==null?"":rset1.getString(1);
						hd.startElement("", "", "CIU_NOMBRE", atts);
						hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "CIU_NOMBRE");
			            // The column is the literal 0, so Float.parseFloat turns "0" into "0.0";
			            // text that does not parse is kept as read.
			            sTemp = rset1.getString(4)==null?"":rset1.getString(4);
						try {
							sTemp = Float.parseFloat(rset1.getString(4))+"";
						} catch (Exception e) {
							
						}
						hd.startElement("", "", "ANC_PORCENTAJE", atts);
						hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "ANC_PORCENTAJE");
			            hd.endElement("", "", "CIU_CIUDADANO_SIR");
		            }
		            // First fallback, run only when the main owner query returned no rows:
		            // citizens with role 'A' on the highest annotation of any naturaleza, with the
		            // same type mapping. This loop has no duplicate check.
		            if (!bEntro) {
			            sSQLTemp = "select b.CIU_NOMBRE,b.CIU_APELLIDO1,b.CIU_APELLIDO2, 0 AS ANC_PORCENTAJE, ";
			            sSQLTemp = sSQLTemp + " CASE WHEN (cddn_tipo_documento = 'CC') THEN 'CC' ";
			            sSQLTemp = sSQLTemp + " WHEN ( b.cddn_tipo_documento= 'CE') THEN 'CE' ";
			            sSQLTemp = sSQLTemp + " WHEN (b.cddn_tipo_documento = 'NIT') THEN 'NI' ";
			            sSQLTemp = sSQLTemp + " WHEN (b.cddn_tipo_documento = 'PS') THEN 'PA' ";
			            sSQLTemp = sSQLTemp + " WHEN (b.cddn_tipo_documento = 'TI') THEN 'TI' ";
			            sSQLTemp = sSQLTemp + " ELSE ' ' ";
			            sSQLTemp = sSQLTemp + " END AS CIU_TIPO_DOCUMENTO, ";
			            sSQLTemp = sSQLTemp + " CASE WHEN (b.cddn_tipo_documento = 'CC') THEN nvl(b.cddn_documento,' ') ";
			            sSQLTemp = sSQLTemp + " WHEN ( b.cddn_tipo_documento= 'CE') THEN nvl(b.cddn_documento,' ') ";
			            sSQLTemp = sSQLTemp + " WHEN (b.cddn_tipo_documento = 'NIT') THEN nvl(b.cddn_documento,' ') ";
			            sSQLTemp = sSQLTemp + " WHEN (b.cddn_tipo_documento = 'PS') THEN nvl(b.cddn_documento,' ') ";
			            sSQLTemp = sSQLTemp + " WHEN (b.cddn_tipo_documento = 'TI') THEN nvl(b.cddn_documento,' ') ";
			            sSQLTemp = sSQLTemp + " ELSE ' '  ";
			            sSQLTemp = sSQLTemp + " END AS CIU_DOCUMENTO ";
			            sSQLTemp = sSQLTemp + " from (select * from (select nvl(ced.cddn_nombre,' ') AS CIU_NOMBRE,  nvl(ced.cddn_apellido1,' ') AS CIU_APELLIDO1,  nvl(ced.cddn_apellido2,' ') AS CIU_APELLIDO2,ced.cddn_tipo_documento,ced.cddn_documento ";
			            sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT, ";
			            sSQLTemp = sSQLTemp + " (SELECT MAX(TO_NUMBER(ID_ANOTACION)) ANOTACION FROM SIR_NE_ANOTACION AN WHERE AN.ID_MATRICULA = '"+sMatriculaID+"' ";
			            sSQLTemp = sSQLTemp + " ) AN, SIR_NE_ANOTACION_CIUDADANO CIU, SIR_NE_CIUDADANO CED ";
			            sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION = AN.ANOTACION ";
			            sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = '"+sMatriculaID+"' ";
			            sSQLTemp = sSQLTemp + " AND ANT.ID_ANOTACION = CIU.ID_ANOTACION ";
			            sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = CIU.ID_MATRICULA ";
			            sSQLTemp = sSQLTemp + " AND CIU.ID_CIUDADANO = CED.ID_CIUDADANO ";
			            sSQLTemp = sSQLTemp + " AND CIU.NTCD_ROL_PERSONA = 'A' ";
			            sSQLTemp = sSQLTemp + " )) b";
			            System.out.println("entro en 2 query de propietarios ");
			            rset1 = stmt1.executeQuery(sSQLTemp);
			            while (rset1.next()){
			            	bEntro = true;
			            	hd.startElement("", "", "CIU_CIUDADANO_SIR", atts);
			            	sTemp = (rset1.getString(5)==null || rset1.getString(5).equals("S") || rset1.getString(5).trim().equals(""))?"":rset1.getString(5);
				            hd.startElement("", "", "CIU_TIPO_DOCUMENTO", atts);
				            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_TIPO_DOCUMENTO");
			            	sTemp = (rset1.getString(6)==null || rset1.getString(5)==null || rset1.getString(5).trim().equals(""))?"":rset1.getString(6);
				            hd.startElement("", "", "CIU_DOCUMENTO", atts);
				            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_DOCUMENTO");
				            sTemp = rset1.getString(2)==null?"":rset1.getString(2);
							hd.startElement("", "", "CIU_APELLIDO1", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_APELLIDO1");
				            sTemp = rset1.getString(3)==null?"":rset1.getString(3);
							hd.startElement("", "", "CIU_APELLIDO2", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_APELLIDO2");
				            sTemp = rset1.getString(1)==null?"":rset1.getString(1);
							hd.startElement("", "", "CIU_NOMBRE", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_NOMBRE");
				            sTemp = rset1.getString(4)==null?"":rset1.getString(4);
							try {
								sTemp = Float.parseFloat(rset1.getString(4))+"";
							} catch (Exception e) {
								
							}
							hd.startElement("", "", "ANC_PORCENTAJE", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "ANC_PORCENTAJE");
				            hd.endElement("", "", "CIU_CIUDADANO_SIR");
			            }
		            }

		            // Second fallback, run only when both earlier owner queries returned no rows;
		            // it maps one-letter types, C to CC, E to CE, N to NI, P to PA and T to TI.
		            // Oracle treats '' as NULL, so these nvl and decode defaults give null, not an
		            // empty string.
		            if (!bEntro) {
			            sSQLTemp = "select nvl(ced.cddn_nombre,'') AS CIU_NOMBRE,  nvl(ced.cddn_apellido1,'') AS CIU_APELLIDO1,  nvl(ced.cddn_apellido2,'') AS CIU_APELLIDO2,"+
			            		"decode(ced.cddn_tipo_documento,'C','CC','E','CE','N','NI','P','PA','T','TI','') AS CIU_TIPO_DOCUMENTO,"+
			            		"nvl(ced.cddn_documento,'') AS CIU_DOCUMENTO ";
			            sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT,  ";
			            sSQLTemp = sSQLTemp + " (SELECT MAX(TO_NUMBER(ID_ANOTACION)) ANOTACION FROM SIR_NE_ANOTACION AN WHERE AN.ID_MATRICULA = '"+sMatriculaID+"' ";
			            sSQLTemp = sSQLTemp + " )  AN, SIR_NE_ANOTACION_CIUDADANO CIU, SIR_NE_CIUDADANO CED ";
			            sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION = AN.ANOTACION  ";
			            sSQLTemp = sSQLTemp + " 	AND ANT.ID_MATRICULA = '"+sMatriculaID+"'  ";
			            sSQLTemp = sSQLTemp + " AND ANT.ID_ANOTACION = CIU.ID_ANOTACION ";
			            sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA = CIU.ID_MATRICULA ";
			            sSQLTemp = sSQLTemp + " AND CIU.ID_CIUDADANO = CED.ID_CIUDADANO ";
			            sSQLTemp = sSQLTemp + " AND CIU.NTCD_ROL_PERSONA = 'A' ";
			            System.out.println("entro en 3 query de propietarios ");
			            rset1 = stmt1.executeQuery(sSQLTemp);
			            while (rset1.next()){
			            	bEntro = true;
			            	hd.startElement("", "", "CIU_CIUDADANO_SIR", atts);
			            	sTemp = (rset1.getString(5)==null || rset1.getString(5).equals("S") || rset1.getString(5).trim().equals(""))?"":rset1.getString(5);
				            hd.startElement("", "", "CIU_TIPO_DOCUMENTO", atts);
				            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_TIPO_DOCUMENTO");
			            	sTemp = (rset1.getString(6)==null || rset1.getString(5)==null || rset1.getString(5).trim().equals(""))?"":rset1.getString(6);
				            hd.startElement("", "", "CIU_DOCUMENTO", atts);
				            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_DOCUMENTO");
				            sTemp = rset1.getString(2)==null?"":rset1.getString(2);
							hd.startElement("", "", "CIU_APELLIDO1", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_APELLIDO1");
				            sTemp = rset1.getString(3)==null?"":rset1.getString(3);
							hd.startElement("", "", "CIU_APELLIDO2", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_APELLIDO2");
				            sTemp = rset1.getString(1)==null?"":rset1.getString(1);
							hd.startElement("", "", "CIU_NOMBRE", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "CIU_NOMBRE");
				            sTemp = rset1.getString(4)==null?"":rset1.getString(4);
							try {
								sTemp = Float.parseFloat(rset1.getString(4))+"";
							} catch (Exception e) {
								
							}
							hd.startElement("", "", "ANC_PORCENTAJE", atts);
							hd.characters (sTemp.toCharArray(), 0, sTemp.length());
				            hd.endElement("", "", "ANC_PORCENTAJE");
				            hd.endElement("", "", "CIU_CIUDADANO_SIR");
			            }
		            }
		            // Closed whichever query supplied rows; with none it is an empty element.
		            hd.endElement("", "", "PROPIETARIOS");
		            rset1.close();
		            stmt1.close();
		            stmt1 = null;
		            rset1 = null;
		            atts.clear();
		            // DOCUMENTOS lists the document of the highest annotation whose naturaleza has
		            // ID_DOMINIO_NAT_JUR 'X', plus the folio's boundary text, complementation,
		            // comment and latest annotation specification, each of these last four under
		            // TOD_ID '915'. UNION drops exact duplicate rows.
		            hd.startElement("", "", "DOCUMENTOS", atts);
		            stmt1 = conn.createStatement();
		            // The outer select fixes the column order read below: date, type, reference,
		            // organization, department, municipality, summary.
		            sSQLTemp = "select nvl(AN.ODO_FECHA,' ') AS ODO_FECHA, ";
		            sSQLTemp = sSQLTemp + " nvl(AN.TOD_ID,' ') AS TOD_ID, ";
		            sSQLTemp = sSQLTemp + " nvl(AN.ODO_REFERENCIA,' ') AS ODO_REFERENCIA, ";
		            sSQLTemp = sSQLTemp + " nvl(AN.ODO_ORGANIZACION,' ') AS ODO_ORGANIZACION, "; 
		            // These defaults apply only to nulls; the text rows return ' ', which is
		            // written as an empty code further down.
		            sSQLTemp = sSQLTemp + " nvl(AN.DPT_CODIGO,'00') AS DPT_CODIGO, ";
		            sSQLTemp = sSQLTemp + " nvl(AN.MUN_CODIGO,'000') AS MUN_CODIGO, ";
		            sSQLTemp = sSQLTemp + " nvl(AN.ODO_RESUMEN,' ') AS ODO_RESUMEN ";
		            sSQLTemp = sSQLTemp + " FROM  ";
		            sSQLTemp = sSQLTemp + "     (  SELECT ANT.ID_MATRICULA, ";
		            sSQLTemp = sSQLTemp + " ID_NATURALEZA_JURIDICA AS  TOD_ID, ";
		            sSQLTemp = sSQLTemp + " TO_CHAR(D.DCMN_FECHA,'YYYY-MM-DD') AS ODO_FECHA, ";
		            sSQLTemp = sSQLTemp + " NVL(TD.TPDC_NOMBRE,' ')||' - '||NVL(D.DCMN_NUMERO,' ') AS ODO_REFERENCIA,  ";
		            sSQLTemp = sSQLTemp + " NVL(TOF.TPFC_NOMBRE,' ') AS ODO_ORGANIZACION,  ";
		            sSQLTemp = sSQLTemp + " LPAD(NVL(O.ID_DEPARTAMENTO,'0'),2,'0') AS DPT_CODIGO,  ";
		            sSQLTemp = sSQLTemp + " LPAD(NVL(O.ID_MUNICIPIO,'0'),3,'0') AS MUN_CODIGO, ";
		            sSQLTemp = sSQLTemp + " ' ' AS ODO_RESUMEN ";  
		            sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT,  ";
		            sSQLTemp = sSQLTemp + " (SELECT MAX(ID_ANOTACION) ANOTACION FROM SIR_NE_ANOTACION AN, SIR_NE_NATURALEZA_JURIDICA NJ ";
		            sSQLTemp = sSQLTemp + " WHERE AN.ID_MATRICULA = '"+sMatriculaID+"' ";
		            sSQLTemp = sSQLTemp + " AND AN.ID_NATURALEZA_JURIDICA = NJ.ID_NATURALEZA_JURIDICA  ";
		            sSQLTemp = sSQLTemp + " AND NJ.ID_DOMINIO_NAT_JUR = 'X') AN,  ";
		            sSQLTemp = sSQLTemp + " SIR_NE_DOCUMENTO D, ";
		            sSQLTemp = sSQLTemp + " SIR_NE_OFICINA_ORIGEN O, ";
		            sSQLTemp = sSQLTemp + " SIR_NE_TIPO_OFICINA TOF, ";
		            sSQLTemp = sSQLTemp + " SIR_NE_TIPO_DOCUMENTO TD ";
		            sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION = AN.ANOTACION  ";
		            sSQLTemp = sSQLTemp + " AND ANT.ID_MATRICULA =  '"+sMatriculaID+"' ";
		            sSQLTemp = sSQLTemp + " AND ANT.ID_DOCUMENTO = D.ID_DOCUMENTO ";
		            sSQLTemp = sSQLTemp + " AND D.ID_TIPO_DOCUMENTO = TD.ID_TIPO_DOCUMENTO ";
		            // (+) is Oracle's outer join: a document with no origin office is kept, and
		            // its codes fall back to "00" and "000" through LPAD and NVL.
		            sSQLTemp = sSQLTemp + " AND D.ID_OFICINA_ORIGEN = O.ID_OFICINA_ORIGEN (+) ";
		            sSQLTemp = sSQLTemp + " AND O.ID_TIPO_OFICINA  = TOF.ID_TIPO_OFICINA (+) ";
		            sSQLTemp = sSQLTemp + " UNION ";
		            sSQLTemp = sSQLTemp + " SELECT G.ID_MATRICULA, ";
		            sSQLTemp = sSQLTemp + " NVL('915',' ') AS TOD_ID,  ";
		            sSQLTemp = sSQLTemp + " TO_CHAR(G.FLIO_FECHA_APERTURA,'YYYY-MM-DD') AS ODO_FECHA,  ";
		            sSQLTemp = sSQLTemp + " NVL('Linderos',' ') AS ODO_REFERENCIA, ";
		            sSQLTemp = sSQLTemp + " ' ' AS ODO_ORGANIZACION,  ";
		            sSQLTemp = sSQLTemp + " ' ' AS DPT_CODIGO, ";
		            sSQLTemp = sSQLTemp + " ' ' AS MUN_CODIGO, ";
		            // DBMS_LOB.SUBSTR keeps the first 2000 characters, translate replaces Ñ, Á, É,
		            // Í, Ó and Ú with N, A, E, I, O and U, and CONVERT then moves the text to
		            // US7ASCII.
		            sSQLTemp = sSQLTemp + " CONVERT(translate(DBMS_LOB.SUBSTR(G.FLIO_LINDERO,2000),'ÑÁÉÍÓÚ','NAEIOU'),'US7ASCII') AS ODO_RESUMEN ";
		            sSQLTemp = sSQLTemp + " FROM SIR_NE_FOLIO G ";
		            sSQLTemp = sSQLTemp + " WHERE G.ID_MATRICULA='"+sMatriculaID+"' ";
		            sSQLTemp = sSQLTemp + " AND G.FLIO_LINDERO is not null ";
		            sSQLTemp = sSQLTemp + " UNION ";
		            sSQLTemp = sSQLTemp + " SELECT G.ID_MATRICULA, ";
		            sSQLTemp = sSQLTemp + "  NVL('915',' ') AS TOD_ID,  ";
		            sSQLTemp = sSQLTemp + " TO_CHAR(COM.CMPL_FECHA_CREACION,'YYYY-MM-DD') AS ODO_FECHA, ";
		            sSQLTemp = sSQLTemp + " 'Complementaciones' AS ODO_REFERENCIA,  ";
		            sSQLTemp = sSQLTemp + " ' ' AS ODO_ORGANIZACION, ";
		            sSQLTemp = sSQLTemp + " ' ' AS DPT_CODIGO, ";
		            sSQLTemp = sSQLTemp + " ' ' AS MUN_CODIGO, ";
		            sSQLTemp = sSQLTemp + " CONVERT(translate(DBMS_LOB.SUBSTR(CMPL_DESCRIPCION,2000),'ÑÁÉÍÓÚ','NAEIOU'),'US7ASCII') ";
		            sSQLTemp = sSQLTemp + " AS ODO_RESUMEN  ";
		            sSQLTemp = sSQLTemp + " FROM SIR_NE_FOLIO G, SIR_NE_COMPLEMENTACION COM ";
		            sSQLTemp = sSQLTemp + " WHERE G.ID_MATRICULA='"+sMatriculaID+"' ";
		            sSQLTemp = sSQLTemp + " AND G.ID_COMPLEMENTACION = COM.ID_COMPLEMENTACION ";
		            sSQLTemp = sSQLTemp + " UNION ";
		            sSQLTemp = sSQLTemp + " SELECT G.ID_MATRICULA, ";
		            sSQLTemp = sSQLTemp + " NVL('915',' ') AS TOD_ID,  ";
		            sSQLTemp = sSQLTemp + " TO_CHAR(G.FLIO_FECHA_APERTURA,'YYYY-MM-DD') AS ODO_FECHA,  ";
		            sSQLTemp = sSQLTemp + " 'Comentario Matricula' AS ODO_REFERENCIA,  ";
		            sSQLTemp = sSQLTemp + " ' ' AS ODO_ORGANIZACION,  ";
		            sSQLTemp = sSQLTemp + " ' ' AS DPT_CODIGO, ";
		            sSQLTemp = sSQLTemp + " ' ' AS MUN_CODIGO, ";
		            sSQLTemp = sSQLTemp + " CONVERT(translate(FLIO_COMENTARIO,'ÑÁÉÍÓÚ','NAEIOU'),'US7ASCII') AS ODO_RESUMEN ";
		            sSQLTemp = sSQLTemp + " FROM SIR_NE_FOLIO G ";
		            sSQLTemp = sSQLTemp + " WHERE G.ID_MATRICULA='"+sMatriculaID+"' ";
		            sSQLTemp = sSQLTemp + " AND G.FLIO_COMENTARIO is not null ";
		            sSQLTemp = sSQLTemp + " UNION ";
		            sSQLTemp = sSQLTemp + " SELECT ANT.ID_MATRICULA, ";
		            sSQLTemp = sSQLTemp + " NVL('915',' ') AS TOD_ID,  ";
		            sSQLTemp = sSQLTemp + " TO_CHAR(ANT.NTCN_FECHA_REGISTRO,'YYYY-MM-DD') AS ODO_FECHA,  ";
		            sSQLTemp = sSQLTemp + " 'Anotaciones' AS ODO_REFERENCIA, ";
		            sSQLTemp = sSQLTemp + " ' ' AS ODO_ORGANIZACION, ";
		            sSQLTemp = sSQLTemp + " '00' AS DPT_CODIGO, ";
		            sSQLTemp = sSQLTemp + " '000' AS MUN_CODIGO, ";
		            sSQLTemp = sSQLTemp + " CONVERT(translate(DBMS_LOB.SUBSTR(ANT.NTCN_ESPECIFICACION,2000),'ÑÁÉÍÓÚ','NAEIOU'),'US7ASCII') ";
		            sSQLTemp = sSQLTemp + " AS ODO_RESUMEN ";
		            sSQLTemp = sSQLTemp + " FROM SIR_NE_ANOTACION ANT, ";
		            sSQLTemp = sSQLTemp + " (SELECT MAX(ID_ANOTACION) ANOTACION FROM SIR_NE_ANOTACION AN ";
		            sSQLTemp = sSQLTemp + " WHERE AN.ID_MATRICULA ='"+sMatriculaID+"'";
		            sSQLTemp = sSQLTemp + " ) AN ";
		            sSQLTemp = sSQLTemp + " WHERE ANT.ID_ANOTACION = AN.ANOTACION ";
		            sSQLTemp = sSQLTemp + "  AND ANT.ID_MATRICULA =  '"+sMatriculaID+"' ";
		            sSQLTemp = sSQLTemp + " AND ANT.NTCN_ESPECIFICACION is not null) AN ";
		            rset1 = stmt1.executeQuery(sSQLTemp);
		            while (rset1.next()){
		            	// The summary is read as a character stream; a row whose stream cannot be
		            	// opened is skipped before any of its elements are written.
		            	BufferedReader in = null;
		            	try {
							in = new BufferedReader(rset1.getCharacterStream(7));
						} catch (Exception e) {
							continue;
						}
		            	hd.startElement("", "", "ODO_OTRO_DOCUMENTO_SIR", atts);
		            	sTemp = rset1.getString(1)==null?"":rset1.getString(1);
		            	// TO_CHAR already gives YYYY-MM-DD, and validaFecha keeps such values as
		            	// they are; a null date, which the query turns into ' ', comes out as an
		            	// empty string.
		            	sTemp = validaFecha(sTemp);
			            hd.startElement("", "", "ODO_FECHA", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "ODO_FECHA");
						sTemp = rset1.getString(2)==null?"":rset1.getString(2);
			            hd.startElement("", "", "TOD_ID", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "TOD_ID");
						sTemp = rset1.getString(3)==null?"":rset1.getString(3);
			            hd.startElement("", "", "ODO_REFERENCIA", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "ODO_REFERENCIA");
						sTemp = rset1.getString(4)==null?"":rset1.getString(4);
			            hd.startElement("", "", "ODO_ORGANIZACION", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "ODO_ORGANIZACION");
			            // Blank codes, such as those of the text rows, are written empty.
			            sTemp = (rset1.getString(5)==null || rset1.getString(5).trim().equals(""))?"":rset1.getString(5);
			            hd.startElement("", "", "DPT_CODIGO", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "DPT_CODIGO");
			            sTemp = (rset1.getString(6)==null || rset1.getString(6).trim().equals(""))?"":rset1.getString(6);
			            hd.startElement("", "", "MUN_CODIGO", atts);
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length());
			            hd.endElement("", "", "MUN_CODIGO");
			            sTemp = "";
			            String linea = "";
			            // readLine drops line breaks and the lines are joined with nothing between
			            // them, so "AB" and "CD" become "ABCD"; a read error keeps what was read
			            // so far.
			            try {
							while ((linea = in.readLine()) != null) sTemp = sTemp + linea;
						} catch (Exception e) {
						}
			            sTemp = sTemp==null?"":sTemp;
			            hd.startElement("", "", "ODO_RESUMEN", atts);
			            // Written text is capped at 2000 characters, so a 2500-character summary
			            // keeps its first 2000.
			            hd.characters (sTemp.toCharArray(), 0, sTemp.length()>2000?2000:sTemp.length());
			            hd.endElement("", "", "ODO_RESUMEN");
		            	hd.endElement("", "", "ODO_OTRO_DOCUMENTO_SIR");
		            	// Each row's reader is closed before the next row is read.
		            	in.close();
		            }
		            rset1.close();
		            stmt1.close();
		            hd.endElement("", "", "DOCUMENTOS");
					hd.endElement("", "", "FLI_FOLIO_SIR");
					// count++ prints the value before the increment, so the first folio prints
					// "numero:0" and the next line shows "procesados 1 de" followed by
					// NumeroTotal.
					System.out.println("Matricula:"+sMatriculaID+" numero:"+count++);
					ExportGUI.tNumeroFolio.setText("procesados "+count+" de "+NumeroTotal);
			}		
			// The closing tags balance the root and FOLIOS opened at the start; endDocument ends
			// the output.
			hd.endElement("", "", "FOLIOS");
			hd.endElement("", "", "PREDIO_REGISTRO_SIR");
			hd.endDocument();
			// Closing the writer pushes the remaining buffered text to the file.
			fw.close();
			// The end is reported only once the document is closed and written out.
			System.out.println("Proceso finalizado. Archivo:\n" + ExportGUI.tPathArchivo.getText() + FS + archivo + ".xml");
			ExportGUI.mensajeFinalizacion(ExportGUI.tPathArchivo.getText() + FS + archivo + ".xml");
			// Database resources are closed after the completion report.
			rset.close();
			psFolio.close();
			stmt.close();
			conn.close();
		}
		catch (Exception e) {
			// Any exception ends the whole export after printing to standard output; no dialog is
			// shown here, and the status field keeps its last progress text.
			System.out.println("error");
			e.printStackTrace(System.out);
			System.out.println("Proceso finalizado anormalmente. Archivo:" + archivo);
		}

	}

    /**
     * Prints today's date as day-month-year; Calendar.MONTH counts from 0, hence the + 1.
     */
    public static void main(String[] args) {
    	Calendar fecha = Calendar.getInstance();
    	int diaHoy = fecha.get(Calendar.DAY_OF_MONTH);
    	int mesHoy = fecha.get(Calendar.MONTH) + 1;
    	int anoHoy = fecha.get(Calendar.YEAR);
    	// No zero padding: day 5 of month 3 prints as "5-3-" followed by the year.
    	System.out.println(diaHoy+"-"+mesHoy+"-"+anoHoy);
    }

}
