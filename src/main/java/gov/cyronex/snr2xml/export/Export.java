/*
 * Exports rows of matri_igac, with their related rows from other tables, into one indented
 * ISO-8859-1 XML file, written as a stream of SAX events through an identity TransformerHandler.
 * The constructor only stores the login and the output file name, and run does all the work in one
 * pass. It opens the file and the root elements, connects, and for each selected row writes a
 * FLI_FOLIO_SIR element. That element's addresses, owners and document entries come from further
 * queries keyed by the row's MATRICULA. Every element is opened and closed in strict nesting order
 * on the single handler, with one AttributesImpl that stays empty, so no element carries
 * attributes; database NULLs become empty element text.
 */
package gov.cyronex.snr2xml.export;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.pool.OracleDataSource;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Runnable so run can be handed to a thread; it returns nothing and reports its progress and any
 * failure on standard output.
 */
public class Export implements Runnable{
	
	/**
	 * user and pwd are the only connection settings taken from the caller; the host, port and
	 * database name are fixed inside run.
	 */
	String user = null;
	String pwd = null;
	String TNS = null;
	/**
	 * Base name of the output file; run writes to c:\ plus this name plus .xml, and
	 * FileOutputStream replaces any file already there.
	 */
	String archivo = null;
	
	/**
	 * Only stores the arguments; nothing is opened or checked until run is called.
	 */
	public Export(String _user, String _pwd, String _TNS, String _archivo){
		user = _user;
		pwd = _pwd;
		TNS=_TNS;
		archivo=_archivo;
	}
	
	public void run(){
	
	Connection conn = null;
	try{
		// The output file is created before the database is contacted. It therefore exists even
		// when the connection fails. It is written in ISO-8859-1, the encoding its declaration names.
		OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream("c:\\"+archivo+".xml"), "ISO-8859-1");
		// The writer is passed rather than the raw stream, so the serializer hands over characters
		// and the writer turns them into ISO-8859-1 bytes.
		StreamResult streamResult = new StreamResult(fw);
		// The cast is needed because newTransformerHandler exists only on SAXTransformerFactory; a
		// handler built without a stylesheet copies each SAX event unchanged to its result.
		SAXTransformerFactory tf=(SAXTransformerFactory)SAXTransformerFactory.newInstance();
		TransformerHandler hd=tf.newTransformerHandler();
		Transformer serializer=hd.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
		serializer.setOutputProperty(OutputKeys.INDENT,"yes");
		// The result has to be set before startDocument, or the handler has nowhere to write the
		// events that follow.
		hd.setResult(streamResult);
		hd.startDocument();
	      AttributesImpl atts = new AttributesImpl();
	      // These two root elements stay open for the whole run and are closed only after the last
	      // folio is written.
	      hd.startElement("","","PREDIO_REGISTRO_SIR",atts);
	      hd.startElement("","","FOLIOS",atts);

		// Only user and password come from the constructor; the thin driver, host, port and
		// database name are fixed here.
		OracleDataSource ods = new OracleDataSource();
		ods.setDriverType("thin");
		ods.setServerName("eii1");
		ods.setPortNumber(1521);
		ods.setDatabaseName("orcl");
		ods.setUser(user);
		ods.setPassword(pwd);
		conn = ods.getConnection();
		Statement stmt = conn.createStatement();
		// Sent first on the connection because an Oracle SET TRANSACTION has to be the first
		// statement of the transaction it configures; the result set it returns is replaced at
		// once by the next query.
		ResultSet rset = stmt.executeQuery("SET TRANSACTION USE ROLLBACK SEGMENT USERS");
		// Literal filter values in this query decide which rows are exported, so changing the
		// selection means editing this string. Column 1 is DEPARTAMENTO under the alias zona, so
		// ZRE_ID and DPT_CODIGO receive the same value.
		rset = stmt.executeQuery ("select a.DEPARTAMENTO as zona,a.MATRICULA,a.NROCATASTRO,a.DEPARTAMENTO,a.MUNICIPIO,a.tipredio  from matri_igac a where a.vigente='S'   and a.MUNICIPIO=386 and a.MATRICULA=12241");   
		// The numbered prints mark how far each folio got, which shows which query was running
		// when a stack trace appears.
		System.out.println ("1");
		String sTemp = "";
		String sMatriculaID = "";
		int count = 0;
		while (rset.next ())  
		{
		 hd.startElement("","","FLI_FOLIO_SIR",atts);
	     
		// Each field follows the same pattern: a NULL column becomes an empty string and its
		// element is still written, so every folio has the same set of child elements.
		sTemp = (rset.getString (1) == null)?"":rset.getString (1);
		hd.startElement("","","ZRE_ID",atts);
		hd.characters(sTemp.toCharArray(),0,sTemp.length());
	    hd.endElement("","","ZRE_ID");
		sTemp = (rset.getString (2) == null)?"":rset.getString (2);
		hd.startElement("","","FLI_MATRICULA",atts);
		hd.characters(sTemp.toCharArray(),0,sTemp.length());
	    hd.endElement("","","FLI_MATRICULA");
		// The MATRICULA text from column 2 is pasted into the SQL of every query below, tying all
		// of them to this folio.
		sMatriculaID = sTemp;
		sTemp = (rset.getString (3) == null)?"":rset.getString (3);
		hd.startElement("","","FLI_NO_PREDIAL",atts);
		hd.characters(sTemp.toCharArray(),0,sTemp.length());
	    hd.endElement("","","FLI_NO_PREDIAL");
		sTemp = (rset.getString (4) == null)?"":rset.getString (4);
		hd.startElement("","","DPT_CODIGO",atts);
		hd.characters(sTemp.toCharArray(),0,sTemp.length());
	    hd.endElement("","","DPT_CODIGO");
		sTemp = (rset.getString (5) == null)?"":rset.getString (5);
		hd.startElement("","","MUN_CODIGO",atts);
		hd.characters(sTemp.toCharArray(),0,sTemp.length());
	    hd.endElement("","","MUN_CODIGO");
	    // No column is read for these two; they are written empty to keep the element layout.
	    hd.startElement("","","FLI_PORCENTAJE_PROP",atts);
	    hd.endElement("","","FLI_PORCENTAJE_PROP");
	    hd.startElement("","","FLI_VALOR",atts);
	    hd.endElement("","","FLI_VALOR");	    
		sTemp = (rset.getString (6) == null)?"":rset.getString (6);
		hd.startElement("","","FLI_TIPO_PREDIO",atts);
		hd.characters(sTemp.toCharArray(),0,sTemp.length());
	    hd.endElement("","","FLI_TIPO_PREDIO");
		  // A second statement is needed because running another query on stmt would close rset,
		  // which is still being iterated; each later sub-query closes stmt1 and creates a new
		  // one.
		  Statement stmt1 = conn.createStatement();
		  // Grouping on the four written columns makes rows that differ only in nrodir come back
		  // once; the max(nrodir) column is not written into the XML.
		  ResultSet rset1 = stmt1.executeQuery ("select a.direccion, a.EJE,a.NOMEJE1,a.NOMEJE2,max(a.nrodir) from direc_igac a where a.matricula="+sMatriculaID+" group by a.direccion, a.EJE,a.NOMEJE1,a.NOMEJE2");
		  System.out.println ("2");
		  // atts never receives any attribute; clearing it keeps the shared instance empty for
		  // every element.
		  atts.clear();	    	  	
		  hd.startElement("","","DIRECCIONES",atts);          
		  while (rset1.next ())     
		  {
			
		    // One DIR_DIRECCION_SIR is written per grouped row, and DIRECCIONES stays empty when
		    // there are none; DIR_TIPO_EJE2 below has no source column and is always empty.
		    hd.startElement("","","DIR_DIRECCION_SIR",atts);	      
			sTemp = (rset1.getString (1) == null?"":rset1.getString (1));
			hd.startElement("","","DIR_ESPECIFICACION",atts);
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","DIR_ESPECIFICACION");            
			sTemp = (rset1.getString (2) == null?"":rset1.getString (2));
			hd.startElement("","","DIR_TIPO_EJE1",atts);    
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","DIR_TIPO_EJE1");                  
			sTemp = (rset1.getString (3) == null?"":rset1.getString (3));
			hd.startElement("","","DIR_VALOR_EJE1",atts);	                
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","DIR_VALOR_EJE1");        
		    hd.startElement("","","DIR_TIPO_EJE2",atts);        
		    hd.endElement("","","DIR_TIPO_EJE2");        
			sTemp = (rset1.getString (4) == null?"":rset1.getString (4));
			hd.startElement("","","DIR_VALOR_EJE2",atts);        
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","DIR_VALOR_EJE2");                  
            hd.endElement("","","DIR_DIRECCION_SIR");
           }
		  hd.endElement("","","DIRECCIONES");	    
		  rset1.close();
		  stmt1.close();
		  stmt1 = conn.createStatement();
		  // The owner rows are the union of two sets: distinct persons whose tipodoc is not 'S',
		  // and, for tipodoc 'S', one row per person carrying the largest nrodoc. The join with d
		  // keeps only rows from the highest anotacion of this MATRICULA. The decode maps C, E, N,
		  // P and T to two-letter codes and everything else, 'S' included, to '', which Oracle
		  // treats as NULL.
		  String sSQLTemp = "select r.nombre, r.apellido1, r.apellido2,r.PARTICIPA,decode(trim(r.tipodoc),'C','CC','E','CE','N','NI','P','PA','T','TI','') AS TIPODOC,r.documento,r.anotacion from (select distinct f.matricula,f.nombre, f.apellido1, f.apellido2,f.PARTICIPA,f.tipodoc,f.anotacion,f.nrodoc documento from perso_igac f where f.matricula="+sMatriculaID+" and f.PROPIETARIO is not null and f.tipodoc<>'S' union select b.matricula,b.nombre, b.apellido1, b.apellido2,b.PARTICIPA,b.tipodoc,b.anotacion,max(b.nrodoc) documento from perso_igac b where b.matricula="+sMatriculaID+" and b.PROPIETARIO is not null and b.tipodoc='S' group by b.matricula,b.nombre, b.apellido1, b.apellido2,b.PARTICIPA,b.tipodoc,b.anotacion) r,";
		  sSQLTemp+="(select a.matricula,max(a.anotacion) max_anota from perso_igac a where a.matricula="+sMatriculaID+" and a.PROPIETARIO is not null group by  a.matricula) d where r.matricula=d.matricula and d.max_anota=r.anotacion order by r.tipodoc";
		  rset1 = stmt1.executeQuery (sSQLTemp);
		  System.out.println ("3");
		  atts.clear();	    	  	
		  hd.startElement("","","PROPIETARIOS",atts);          
		  // Keys are nombre@apellido1@apellido2, where a NULL part appears as the text null, and
		  // the values are never read. The table is both the duplicate filter inside each owner
		  // query and the flag that decides whether the fallback queries run.
		  Hashtable htUnico = new Hashtable();
		  while (rset1.next ())     
		  {
           // Only the first row for a given name is written; ascending order by tipodoc puts NULL
           // types last in Oracle, so a row with a mapped document type wins over one whose type
           // decoded to NULL.
           if (htUnico.containsKey(rset1.getString (1)+"@"+rset1.getString (2)+"@"+rset1.getString (3))) continue;
           System.out.println("entro");		    
		    hd.startElement("","","CIU_CIUDADANO_SIR",atts);	      
			// Column 5 is the decoded type; when it is NULL, CIU_DOCUMENTO is written empty as
			// well, even if a number exists.
			sTemp = (rset1.getString(5) == null || rset1.getString (5).equals("S"))?"":rset1.getString (5);
			hd.startElement("","","CIU_TIPO_DOCUMENTO",atts);
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","CIU_TIPO_DOCUMENTO");                        
			sTemp = ((rset1.getString (6) == null)||(rset1.getString (5) == null) || (rset1.getString (5).equals("S")))?"":rset1.getString (6);
			hd.startElement("","","CIU_DOCUMENTO",atts);
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","CIU_DOCUMENTO");            
			// The name parts are written surname first, so the column indexes here run 2, 3, then
			// 1, unlike the order of the select list.
			sTemp = (rset1.getString (2) == null)?"":rset1.getString (2);               
			hd.startElement("","","CIU_APELLIDO1",atts);
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","CIU_APELLIDO1");        
			sTemp = (rset1.getString (3) == null)?"":rset1.getString (3);                
			hd.startElement("","","CIU_APELLIDO2",atts);
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","CIU_APELLIDO2");                  
			sTemp = (rset1.getString (1) == null)?"":rset1.getString (1);
			hd.startElement("","","CIU_NOMBRE",atts);
			hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","CIU_NOMBRE");
			sTemp = (rset1.getString (4) == null)?"":rset1.getString (4);
			// When PARTICIPA parses as a float, the float's text form is written, so "50" becomes
			// "50.0". Otherwise the raw text stays, and a NULL stays empty because the parse
			// throws.
			try{
			   sTemp = ""+Float.parseFloat(rset1.getString (4));
			}catch(Exception ee){
			/* ignore */
			}
		    hd.startElement("","","ANC_PORCENTAJE",atts);
		    hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        hd.endElement("","","ANC_PORCENTAJE");
            hd.endElement("","","CIU_CIUDADANO_SIR");            
            // The key is recorded only after the element is written, so later rows with the same
            // name in this query are skipped.
            htUnico.put(rset1.getString (1)+"@"+rset1.getString (2)+"@"+rset1.getString (3),"prueba"+rset1.getString (3));
		  }
		  
		  
		  
		  // Runs only when the first query wrote no owner; its rows go into the same PROPIETARIOS
		  // element, and the previous result set and statement are closed before being replaced.
		  if (htUnico.isEmpty()){
			  rset1.close();
			  stmt1.close();
			  stmt1 = conn.createStatement();
			  // no owners found: fall back to persons with dea='DE'
			  sSQLTemp="select r.nombre, r.apellido1, r.apellido2,r.PARTICIPA,decode(trim(r.tipodoc),'C','CC','E','CE','N','NI','P','PA','T','TI','') AS TIPODOC,r.documento,r.anotacion from (select distinct f.matricula,f.nombre, f.apellido1, f.apellido2,f.PARTICIPA,f.tipodoc,f.anotacion,f.nrodoc documento from perso_igac f where f.matricula="+sMatriculaID+" and f.PROPIETARIO is null and trim(f.dea)='DE' and f.tipodoc<>'S' union select b.matricula,b.nombre, b.apellido1, b.apellido2,b.PARTICIPA,b.tipodoc,b.anotacion,max(b.nrodoc) documento from perso_igac b where b.matricula="+sMatriculaID+" and b.PROPIETARIO is null and trim(b.dea)='DE' and b.tipodoc='S' group by b.matricula,b.nombre, b.apellido1, b.apellido2,b.PARTICIPA,b.tipodoc,b.anotacion) r,";
			  sSQLTemp+="(select a.matricula,max(a.anotacion) max_anota from perso_igac a where a.matricula="+sMatriculaID+" and a.PROPIETARIO is  null and trim(a.dea)='DE' group by  a.matricula) d where r.matricula=d.matricula and d.max_anota=r.anotacion order by r.tipodoc";
			  rset1 = stmt1.executeQuery (sSQLTemp);
			  System.out.println ("3b");
			  atts.clear();			  
			  while (rset1.next ())     
			  {
           	    if (htUnico.containsKey(rset1.getString (1)+"@"+rset1.getString (2)+"@"+rset1.getString (3))) continue;
           	    System.out.println("entro al otro ahora si");
				hd.startElement("","","CIU_CIUDADANO_SIR",atts);	      
				sTemp = (rset1.getString(5) == null || rset1.getString (5).equals("S"))?"":rset1.getString (5);
				hd.startElement("","","CIU_TIPO_DOCUMENTO",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
				hd.endElement("","","CIU_TIPO_DOCUMENTO");                        
				sTemp = ((rset1.getString (6) == null)||(rset1.getString (5) == null) || (rset1.getString (5).equals("S")))?"":rset1.getString (6);
			    hd.startElement("","","CIU_DOCUMENTO",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
				hd.endElement("","","CIU_DOCUMENTO");            
				sTemp = (rset1.getString (2) == null)?"":rset1.getString (2);                
				hd.startElement("","","CIU_APELLIDO1",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","CIU_APELLIDO1");        
				sTemp = (rset1.getString (3) == null)?"":rset1.getString (3);                
				hd.startElement("","","CIU_APELLIDO2",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","CIU_APELLIDO2");                  
				sTemp = (rset1.getString (1) == null)?"":rset1.getString (1);
				hd.startElement("","","CIU_NOMBRE",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","CIU_NOMBRE");
	        	// Unlike the first query, a parsable PARTICIPA is kept as its raw text, so "50"
	        	// stays "50", while an unparsable or NULL value is written empty.
	        	sTemp = (rset1.getString (4) == null)?"":rset1.getString (4);	        	
				try{
				   Float.parseFloat(rset1.getString (4));
				}catch(Exception ee){
				   sTemp = "";
				}
				hd.startElement("","","ANC_PORCENTAJE",atts);
		    	hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","ANC_PORCENTAJE");
	            hd.endElement("","","CIU_CIUDADANO_SIR");        
	            htUnico.put(rset1.getString (1)+"@"+rset1.getString (2)+"@"+rset1.getString (3),"prueba"+rset1.getString (3));    
			 }
		  }  

	  
		  // Reached with an empty table only when neither earlier owner query wrote a row, so the
		  // first of the three queries that yields anyone stops the later ones.
		  if (htUnico.isEmpty()){
			  rset1.close();
			  stmt1.close();
			  stmt1 = conn.createStatement();
			  // still nobody found: fall back to persons with dea='A'
			  sSQLTemp="select r.nombre, r.apellido1, r.apellido2,r.PARTICIPA,decode(trim(r.tipodoc),'C','CC','E','CE','N','NI','P','PA','T','TI','') AS TIPODOC,r.documento,r.anotacion from (select distinct f.matricula,f.nombre, f.apellido1, f.apellido2,f.PARTICIPA,f.tipodoc,f.anotacion,f.nrodoc documento from perso_igac f where f.matricula="+sMatriculaID+" and f.PROPIETARIO is null and trim(f.dea)='A' and f.tipodoc<>'S' union select b.matricula,b.nombre, b.apellido1, b.apellido2,b.PARTICIPA,b.tipodoc,b.anotacion,max(b.nrodoc) documento from perso_igac b where b.matricula="+sMatriculaID+" and b.PROPIETARIO is null and trim(b.dea)='A' and b.tipodoc='S' group by b.matricula,b.nombre, b.apellido1, b.apellido2,b.PARTICIPA,b.tipodoc,b.anotacion) r,";
			  sSQLTemp+="(select a.matricula,max(a.anotacion) max_anota from perso_igac a where a.matricula="+sMatriculaID+" and a.PROPIETARIO is  null and trim(a.dea)='A' group by  a.matricula) d where r.matricula=d.matricula and d.max_anota=r.anotacion order by r.tipodoc";
			  rset1 = stmt1.executeQuery (sSQLTemp);
			  System.out.println ("3a");
			  atts.clear();			  
			  while (rset1.next ())     
			  {
           	    if (htUnico.containsKey(rset1.getString (1)+"@"+rset1.getString (2)+"@"+rset1.getString (3))) continue;
           	    System.out.println("entro al otro");		    
				hd.startElement("","","CIU_CIUDADANO_SIR",atts);	      
				sTemp = (rset1.getString(5) == null || rset1.getString (5).equals("S"))?"":rset1.getString (5);
				hd.startElement("","","CIU_TIPO_DOCUMENTO",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
				hd.endElement("","","CIU_TIPO_DOCUMENTO");                        
				sTemp = ((rset1.getString (6) == null)||(rset1.getString (5) == null) || (rset1.getString (5).equals("S")))?"":rset1.getString (6);
			    hd.startElement("","","CIU_DOCUMENTO",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
				hd.endElement("","","CIU_DOCUMENTO");            
				sTemp = (rset1.getString (2) == null)?"":rset1.getString (2);                
				hd.startElement("","","CIU_APELLIDO1",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","CIU_APELLIDO1");        
				sTemp = (rset1.getString (3) == null)?"":rset1.getString (3);                
				hd.startElement("","","CIU_APELLIDO2",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","CIU_APELLIDO2");                  
				sTemp = (rset1.getString (1) == null)?"":rset1.getString (1);
				hd.startElement("","","CIU_NOMBRE",atts);
				hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","CIU_NOMBRE");
	        	sTemp = (rset1.getString (4) == null)?"":rset1.getString (4);	        	
				try{
				   Float.parseFloat(rset1.getString (4));
				}catch(Exception ee){
				   sTemp = "";
				}
				hd.startElement("","","ANC_PORCENTAJE",atts);
		    	hd.characters(sTemp.toCharArray(),0,sTemp.length());
	        	hd.endElement("","","ANC_PORCENTAJE");
	            hd.endElement("","","CIU_CIUDADANO_SIR");        
	            htUnico.put(rset1.getString (1)+"@"+rset1.getString (2)+"@"+rset1.getString (3),"prueba"+rset1.getString (3));    
			 }
		  }   
		  
		  //propietarios******************************
		  htUnico.clear();
		  // PROPIETARIOS is closed even when all three queries found nobody, leaving it empty.
		  hd.endElement("","","PROPIETARIOS");	
		  rset1.close();
		  stmt1.close();	    
		  stmt1 = null;
		  rset1 = null; 
		  atts.clear();		
		  // Every document source below writes ODO_OTRO_DOCUMENTO_SIR children with the same
		  // layout. Each has a fixed TOD_ID, a label in ODO_REFERENCIA, empty organisation,
		  // department and municipality elements, and an ODO_RESUMEN cut to its first 2000
		  // characters.
		  hd.startElement("","","DOCUMENTOS",atts);		 
		  stmt1 = conn.createStatement();
		  System.out.println ("4a");
		  rset1 = stmt1.executeQuery ("select b.LINDERO from LINDE_IGAC b where b.matricula="+sMatriculaID);
		  System.out.println ("4b");
		  String linea = "";
		  while (rset1.next ())    
		  { 
		     // A NULL LINDERO gives a null character stream, which makes the BufferedReader
		     // constructor throw, so that row is skipped without writing any element.
		     BufferedReader in = null;
		     try{
		       in = new BufferedReader(rset1.getCharacterStream(1));
		     }catch(Exception ez){
		     //else ignore
		     	continue;
		     }       
		    hd.startElement("","","ODO_OTRO_DOCUMENTO_SIR",atts);
		    hd.startElement("","","ODO_FECHA",atts);
		    hd.endElement("","","ODO_FECHA");
			  sTemp = "915";
			  hd.startElement("","","TOD_ID",atts);	
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
		      hd.endElement("","","TOD_ID");
			  sTemp = "Linderos";
			  hd.startElement("","","ODO_REFERENCIA",atts);
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
			  hd.endElement("","","ODO_REFERENCIA");		    
		      hd.startElement("","","ODO_ORGANIZACION",atts);	        			  
		      hd.endElement("","","ODO_ORGANIZACION");
		    hd.startElement("","","DPT_CODIGO",atts);	        
		    hd.endElement("","","DPT_CODIGO");
		    hd.startElement("","","MUN_CODIGO",atts);	        		  
		    hd.endElement("","","MUN_CODIGO");		    
		    sTemp = "";
		    linea = "";
		    try{
		    	// Lines are joined with no separator, so the line breaks of the stored text are
		    	// lost; a read error keeps the text gathered so far.
		    	while( (linea  = in.readLine() ) != null ){
		        	sTemp+=linea;
		      	}
		    }catch (Exception e1){
		 	//fin
		    }
		    sTemp = (sTemp == null)?"":sTemp;
		    hd.startElement("","","ODO_RESUMEN",atts);	        			  
		    // The length argument caps the text: a 2500-character text writes only its first 2000
		    // characters, while a shorter one is written whole.
		    hd.characters(sTemp.toCharArray(),0,(sTemp.length()>2000)?2000:sTemp.length());
		    hd.endElement("","","ODO_RESUMEN");
		    hd.endElement("","","ODO_OTRO_DOCUMENTO_SIR");
		    in.close();
		  }
		  rset1.close();
		  stmt1.close();
		  stmt1 = conn.createStatement();
		  System.out.println ("5a");
		  // Oracle formats the date as YYYY-MM-DD for ODO_FECHA, and the summary is built in SQL:
		  // VIGENTE S with COMENTARIO x gives "Vigente:S. x". The leading literal keeps it from
		  // being NULL.
		  rset1 = stmt1.executeQuery ("select to_char(b.FECHA,'YYYY-MM-DD'),'Vigente:'||b.VIGENTE ||'. '|| b.COMENTARIO as resumen from HISTOESTADO_IGAC b where b.matricula="+sMatriculaID);
		  System.out.println ("5b");
		  while (rset1.next ())    
		  {
		    hd.startElement("","","ODO_OTRO_DOCUMENTO_SIR",atts);
		    sTemp = (rset1.getString (1) == null)?"":rset1.getString (1);
		    hd.startElement("","","ODO_FECHA",atts);
		    hd.characters(sTemp.toCharArray(),0,sTemp.length());
		    hd.endElement("","","ODO_FECHA");
			  sTemp = "915";
			  hd.startElement("","","TOD_ID",atts);	
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
		      hd.endElement("","","TOD_ID");
			  sTemp = "Estados histórico Matricula";
			  hd.startElement("","","ODO_REFERENCIA",atts);
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
			  hd.endElement("","","ODO_REFERENCIA");		    
		      hd.startElement("","","ODO_ORGANIZACION",atts);	        			  
		      hd.endElement("","","ODO_ORGANIZACION");
		    hd.startElement("","","DPT_CODIGO",atts);	        
		    hd.endElement("","","DPT_CODIGO");
		    hd.startElement("","","MUN_CODIGO",atts);	        		  
		    hd.endElement("","","MUN_CODIGO");		    
		    sTemp = (rset1.getString (2) == null)?"":rset1.getString (2);
		    hd.startElement("","","ODO_RESUMEN",atts);	        			  
		    hd.characters(sTemp.toCharArray(),0,(sTemp.length()>2000)?2000:sTemp.length());
		    hd.endElement("","","ODO_RESUMEN");
		    hd.endElement("","","ODO_OTRO_DOCUMENTO_SIR");		    
		  }
		  rset1.close();
		  stmt1.close();
		  stmt1 = conn.createStatement();
		  System.out.println ("6a");
		  // One entry is written per matri_igac row of this MATRICULA, even when COMENTARIO is
		  // NULL, in which case ODO_RESUMEN is empty.
		  rset1 = stmt1.executeQuery ("select b.COMENTARIO  as comen from matri_igac b where b.matricula="+sMatriculaID);
		  System.out.println ("6b");
		  while (rset1.next ())    
		  {
		    hd.startElement("","","ODO_OTRO_DOCUMENTO_SIR",atts);
		    hd.startElement("","","ODO_FECHA",atts);
		    hd.endElement("","","ODO_FECHA");
			  sTemp = "915";
			  hd.startElement("","","TOD_ID",atts);	
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
		      hd.endElement("","","TOD_ID");
			  sTemp = "Comentario Matricula";
			  hd.startElement("","","ODO_REFERENCIA",atts);
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
			  hd.endElement("","","ODO_REFERENCIA");		    
		      hd.startElement("","","ODO_ORGANIZACION",atts);	        			  
		      hd.endElement("","","ODO_ORGANIZACION");
		    hd.startElement("","","DPT_CODIGO",atts);	        
		    hd.endElement("","","DPT_CODIGO");
		    hd.startElement("","","MUN_CODIGO",atts);	        		  
		    hd.endElement("","","MUN_CODIGO");		    
		    sTemp = (rset1.getString (1) == null)?"":rset1.getString (1);
		    hd.startElement("","","ODO_RESUMEN",atts);	        			  
		    hd.characters(sTemp.toCharArray(),0,(sTemp.length()>2000)?2000:sTemp.length());
		    hd.endElement("","","ODO_RESUMEN");
		    hd.endElement("","","ODO_OTRO_DOCUMENTO_SIR");		    
		  }
		  rset1.close();
		  stmt1.close();
		  stmt1 = conn.createStatement();
		  System.out.println ("7a");
		  // DISTINCT drops repeated pairs of MATDEP and built description, so each pair yields one
		  // entry.
		  rset1 = stmt1.executeQuery ("select distinct b.MATDEP,b.DESCRIPCION || '. Anotación:'||b.ANOTACION  as comen from MOVI_IGAC b where b.matricula="+sMatriculaID);
		  System.out.println ("7b");
		  while (rset1.next ())    
		  {		
		    hd.startElement("","","ODO_OTRO_DOCUMENTO_SIR",atts);
		    hd.startElement("","","ODO_FECHA",atts);
		    hd.endElement("","","ODO_FECHA");
			  sTemp = "915";
			  hd.startElement("","","TOD_ID",atts);	
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
		      hd.endElement("","","TOD_ID");
			  sTemp = "Movimiento Matricula";
			  hd.startElement("","","ODO_REFERENCIA",atts);
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
			  hd.endElement("","","ODO_REFERENCIA");		    
		      hd.startElement("","","ODO_ORGANIZACION",atts);	        			  
		      hd.endElement("","","ODO_ORGANIZACION");
		    hd.startElement("","","DPT_CODIGO",atts);	        
		    hd.endElement("","","DPT_CODIGO");
		    hd.startElement("","","MUN_CODIGO",atts);	        		  
		    hd.endElement("","","MUN_CODIGO");		    
		    // The prefix appears only when MATDEP is not NULL and is followed directly by column
		    // 2. For example, MATDEP 7 with column 2 "D. Anotación:3" gives " Depende de
		    // Matricula:7D. Anotación:3".
		    sTemp=(rset1.getString (1) == null)?"":(" Depende de Matricula:"+rset1.getString (1));
		    sTemp+= (rset1.getString (2) == null)?"":rset1.getString (2);
		    hd.startElement("","","ODO_RESUMEN",atts);	        			  
		    hd.characters(sTemp.toCharArray(),0,(sTemp.length()>2000)?2000:sTemp.length());
		    hd.endElement("","","ODO_RESUMEN");
		    hd.endElement("","","ODO_OTRO_DOCUMENTO_SIR");		    
		  }
		  rset1.close();
		  stmt1.close();
		  stmt1 = conn.createStatement();
		  System.out.println ("8a");
		  rset1 = stmt1.executeQuery ("select b.ESPECIFICACION,b.ANOTACION  as comen from ESPE_IGAC b where b.matricula="+sMatriculaID);
		  System.out.println ("8b");
		  while (rset1.next ())    
		  {
		    BufferedReader in = null;
		    try{
             in = new BufferedReader(rset1.getCharacterStream(1));
             // sTemp is reset only after the reader is created, so a row whose stream cannot be
             // opened is skipped before any text is gathered.
             sTemp= "";
     	    }catch(Exception ex)
     	    {
     	     continue;
		    }     
		    String line ="";
		    String sTempLong = null; 
     	    try{
             while((line=in.readLine()) != null)
               sTemp+=line;
            }catch(Exception eended){
            	//ended
            }
            in.close();
		    sTempLong = (sTemp == null)?"":sTemp;
		    // A specification with empty text writes no element at all, unlike the other document
		    // sources.
		    if(sTemp.equals("")) continue;
 		    hd.startElement("","","ODO_OTRO_DOCUMENTO_SIR",atts);
		    hd.startElement("","","ODO_FECHA",atts);
		    hd.endElement("","","ODO_FECHA");
			  sTemp = "915";
			  hd.startElement("","","TOD_ID",atts);	
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
		      hd.endElement("","","TOD_ID");
			  sTemp = "Especificaciones";
			  hd.startElement("","","ODO_REFERENCIA",atts);
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
			  hd.endElement("","","ODO_REFERENCIA");		    
		      hd.startElement("","","ODO_ORGANIZACION",atts);	        			  
		      hd.endElement("","","ODO_ORGANIZACION");
		    hd.startElement("","","DPT_CODIGO",atts);	        
		    hd.endElement("","","DPT_CODIGO");
		    hd.startElement("","","MUN_CODIGO",atts);	        		  
		    hd.endElement("","","MUN_CODIGO");		    
		    // The annotation is appended only when not NULL: text "abc" with ANOTACION 4 gives
		    // "abc. Anotacion:4", and the 2000-character cut applies after this append.
		    sTempLong+= (rset1.getString (2) == null)?"": (". Anotacion:" + rset1.getString (2));
		    hd.startElement("","","ODO_RESUMEN",atts);	        			  
		    hd.characters(sTempLong.toCharArray(),0,(sTempLong.length()>2000)?2000:sTempLong.length());
		    hd.endElement("","","ODO_RESUMEN");
		    hd.endElement("","","ODO_OTRO_DOCUMENTO_SIR");		    
		  }
		  rset1.close();
		  stmt1.close();
		  stmt1 = conn.createStatement();
		  System.out.println ("9a");
		  rset1 = stmt1.executeQuery ("select b.DESCRIPCION from COMPLE_IGAC b where b.matricula="+sMatriculaID);
		  System.out.println ("9b");
		  while (rset1.next ())    
		  {
		     // COMPLE_IGAC descriptions get the LINDERO handling: a NULL or unopenable stream
		     // skips the row, and lines are joined without separators.
		     BufferedReader in = null;
		     try{
		       in = new BufferedReader(rset1.getCharacterStream(1));
		     }catch(Exception ez){
		     //else ignore
		     	continue;
		     }       
		    hd.startElement("","","ODO_OTRO_DOCUMENTO_SIR",atts);
		    hd.startElement("","","ODO_FECHA",atts);
		    hd.endElement("","","ODO_FECHA");
			  sTemp = "915";
			  hd.startElement("","","TOD_ID",atts);	
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
		      hd.endElement("","","TOD_ID");
			  sTemp = "Complementaciones";
			  hd.startElement("","","ODO_REFERENCIA",atts);
			  hd.characters(sTemp.toCharArray(),0,sTemp.length());
			  hd.endElement("","","ODO_REFERENCIA");		    
		      hd.startElement("","","ODO_ORGANIZACION",atts);	        			  
		      hd.endElement("","","ODO_ORGANIZACION");
		    hd.startElement("","","DPT_CODIGO",atts);	        
		    hd.endElement("","","DPT_CODIGO");
		    hd.startElement("","","MUN_CODIGO",atts);	        		  
		    hd.endElement("","","MUN_CODIGO");		    
		    sTemp = "";
		    linea = "";
		    try{
		    	while( (linea  = in.readLine() ) != null ){
		        	sTemp+=linea;
		      	}
		    }catch (Exception e1){
		 	//fin
		    }
		    sTemp = (sTemp == null)?"":sTemp;
		    hd.startElement("","","ODO_RESUMEN",atts);	        			  
		    hd.characters(sTemp.toCharArray(),0,(sTemp.length()>2000)?2000:sTemp.length());
		    hd.endElement("","","ODO_RESUMEN");
		    hd.endElement("","","ODO_OTRO_DOCUMENTO_SIR");		    
		    in.close();
		  }
		  rset1.close();
		  stmt1.close();
		  
	    // Closing DOCUMENTOS and the folio here completes each folio element before the next main
	    // row is fetched.
	    hd.endElement("","","DOCUMENTOS");
	    hd.endElement("","","FLI_FOLIO_SIR");	    
		// count++ is a post-increment, so the first folio prints numero:0 and the second numero:1.
		System.out.println("Matricula:"+sMatriculaID+" numero:"+(count++));
		}
		System.out.println("Proceso finalizado. Archivo:"+archivo);
		// The database is closed before the root elements are ended; the remaining calls touch
		// only the handler and the file.
		rset.close();
		stmt.close();
		conn.close ();
	    hd.endElement("","","FOLIOS");	                                                                
        hd.endElement("","","PREDIO_REGISTRO_SIR");	        
        // endDocument lets the serializer finish its output, and closing fw afterwards flushes the
        // buffered characters to the file.
        hd.endDocument();      
        fw.close();
         
		}catch(Exception ex){
			// Any exception from the file, the transformer or the database lands here and ends the
			// run. Later folios are not processed and the open elements are not ended. The same
			// finishing message as a normal run is printed, so only the error line and stack trace
			// tell the two apart.
			System.out.println("error");
			ex.printStackTrace(System.out);
			System.out.println("Proceso finalizado. Archivo:"+archivo);
		}
	}
	/**
	 * This only prints today's date as day-month-year, so 5 March prints as 5-3-<year>.
	 */
	public static void main(String args[]){
		Calendar fecha = Calendar.getInstance();
		int diaHoy = fecha.get( Calendar.DAY_OF_MONTH ); //calendario
		// Calendar.MONTH counts from 0, so March reads as 2 and the +1 gives 3.
		int mesHoy = fecha.get( Calendar.MONTH )+1;
		int anoHoy = fecha.get( Calendar.YEAR );
		System.out.println(diaHoy+"-"+mesHoy+"-"+anoHoy);
	}
}
