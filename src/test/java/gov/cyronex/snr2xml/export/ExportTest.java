/*
 * Fills the tables of matricula 12241 for each case, runs Export on this thread and reads the file
 * it writes with XPath. The checks cover the folio fields, the deduplicated addresses and owners,
 * the fixed-reference documents and the 2000-character cut of their summaries. Every run starts
 * from the same base MATRI_IGAC row, and the other tables hold only what the case inserts.
 */
package gov.cyronex.snr2xml.export;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

import oracle.jdbc.pool.OracleDataSource;

/** Export run as a caller runs it, on folio 12241 of municipio 386 as the test leaves it in orcl. */
public class ExportTest {

	/**
	 * Every table keyed by MATRICULA that the cases fill; each is cleared for 12241 before a run,
	 * so no row from an earlier case is exported.
	 */
	private static final String[] TABLAS = { "MATRI_IGAC", "DIREC_IGAC", "PERSO_IGAC", "LINDE_IGAC", "HISTOESTADO_IGAC",
			"MOVI_IGAC", "ESPE_IGAC", "COMPLE_IGAC" };
	/**
	 * The path where the prueba-export file is read from. It is deleted after each test, so a run
	 * that writes nothing fails at parse instead of reading an old file.
	 */
	private final File archivo = new File("c:\\prueba-export.xml");
	private Document documento;

	@After
	public void borrarArchivo() {
		archivo.delete();
	}

	/** Replaces the rows of matricula 12241 with these, then runs Export and reads what it wrote. */
	private void exportar(String... inserts) throws Exception {
		OracleDataSource ods = new OracleDataSource();
		ods.setDatabaseName("orcl");
		ods.setUser("igac");
		ods.setPassword("igac");
		// Same database, user and password that Export is given below, so it sees these rows.
		Connection conn = ods.getConnection();
		Statement stmt = conn.createStatement();
		for (String tabla : TABLAS)
			stmt.execute("DELETE FROM " + tabla + " WHERE MATRICULA = 12241");
		// Base folio; its '25' and 386 come back as the departamento and municipio in the checks
		// below.
		stmt.execute("INSERT INTO MATRI_IGAC VALUES (12241, '25', 386, '253860000', 'R', 'S', NULL)");
		for (String insert : inserts)
			stmt.execute(insert);
		conn.close();
		// run is called on this thread, so the file is complete when it returns.
		new Export("igac", "igac", "orcl", "prueba-export").run();
		// read in the encoding that its declaration names
		documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(archivo);
	}

	private String xpath(String expresion) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expresion, documento);
	}

	private String documentoDe(String referencia) throws Exception {
		String d = "//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='" + referencia + "']";
		return xpath("concat(" + d + "/ODO_FECHA,'|'," + d + "/TOD_ID,'|'," + d + "/ODO_RESUMEN)");
	}

	/**
	 * Lists each owner as "type document name surname1 surname2 share;" in document order, so the
	 * number of entries equals the number of ';'.
	 */
	private String propietarios() throws Exception {
		StringBuilder sb = new StringBuilder();
		int n = Integer.parseInt(xpath("count(//PROPIETARIOS/CIU_CIUDADANO_SIR)"));
		for (int i = 1; i <= n; i++) {
			String c = "//PROPIETARIOS/CIU_CIUDADANO_SIR[" + i + "]";
			sb.append(xpath("concat(" + c + "/CIU_TIPO_DOCUMENTO,' '," + c + "/CIU_DOCUMENTO,' '," + c + "/CIU_NOMBRE,' ',"
					+ c + "/CIU_APELLIDO1,' '," + c + "/CIU_APELLIDO2,' '," + c + "/ANC_PORCENTAJE)")).append(';');
		}
		return sb.toString();
	}

	@Test
	public void escribeElFolioConDireccionesPropietariosYDocumentos() throws Exception {
		exportar("INSERT INTO DIREC_IGAC VALUES (12241, 1, 'KR 7 # 8-9', 'KR', '7', '8'), (12241, 2, 'KR 7 # 8-9', 'KR', '7', '8')",
				"INSERT INTO PERSO_IGAC VALUES (12241, 1, 'ANTES', 'DUENO', 'VIEJO', 100, 'C', '1', 'X', 'A'),"
						+ " (12241, 3, 'ROSA', 'VEGA', 'LARA', 50, 'C', '111', 'X', 'A'), (12241, 3, 'JOSE', 'VEGA', 'LARA', 50, 'T', '222', 'X', 'A')",
				"INSERT INTO LINDE_IGAC VALUES (12241, 'NORTE: RIO' || CHAR(10) || 'SUR: VIA')",
				"INSERT INTO HISTOESTADO_IGAC VALUES (12241, DATE '2010-01-02', 'N', NULL)",
				"INSERT INTO MOVI_IGAC VALUES (12241, NULL, 'SEGREGADO', 3)",
				"INSERT INTO ESPE_IGAC VALUES (12241, 3, 'DONACION'), (12241, 4, '')",
				"INSERT INTO COMPLE_IGAC VALUES (12241, 'VIENE DE 12000')");
		String folio = "/PREDIO_REGISTRO_SIR/FOLIOS/FLI_FOLIO_SIR";
		// FLI_VALOR is expected empty, and 'R' passes through as R.
		assertEquals("25|12241|253860000|25|386||R", xpath("concat(" + folio + "/ZRE_ID,'|'," + folio + "/FLI_MATRICULA,'|',"
				+ folio + "/FLI_NO_PREDIAL,'|'," + folio + "/DPT_CODIGO,'|'," + folio + "/MUN_CODIGO,'|'," + folio + "/FLI_VALOR,'|',"
				+ folio + "/FLI_TIPO_PREDIO)"));
		// The two address rows are identical, so only one is written.
		assertEquals("1", xpath("count(//DIR_DIRECCION_SIR)"));
		// The row's last value, '8', lands in DIR_VALOR_EJE2, while DIR_TIPO_EJE2 stays empty.
		assertEquals("KR 7 # 8-9|KR|7||8", xpath("concat(//DIR_ESPECIFICACION,'|',//DIR_TIPO_EJE1,'|',//DIR_VALOR_EJE1,'|',"
				+ "//DIR_TIPO_EJE2,'|',//DIR_VALOR_EJE2)"));
		// the owners of the latest annotation only
		assertEquals("CC 111 ROSA VEGA LARA 50.0;TI 222 JOSE VEGA LARA 50.0;", propietarios());
		// The line break from CHAR(10) is removed, which joins the two boundary lines.
		assertEquals("|915|NORTE: RIOSUR: VIA", documentoDe("Linderos"));
		// The state 'N' becomes "Vigente:N. " and takes the state row's date.
		assertEquals("2010-01-02|915|Vigente:N. ", documentoDe("Estados histórico Matricula"));
		// The comment document is written even with no comment rows, with an empty summary.
		assertEquals("|915|", documentoDe("Comentario Matricula"));
		assertEquals("|915|SEGREGADO. Anotación:3", documentoDe("Movimiento Matricula"));
		// The specification with empty text is left out, and the next check counts that only one
		// remains.
		assertEquals("|915|DONACION. Anotacion:3", documentoDe("Especificaciones"));
		assertEquals("1", xpath("count(//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Especificaciones'])"));
		assertEquals("|915|VIENE DE 12000", documentoDe("Complementaciones"));
	}

	@Test
	public void propietariosConSusRespaldosYUnaVezCadaPersona() throws Exception {
		String deA = "INSERT INTO PERSO_IGAC VALUES (12241, 2, 'LUZ', 'MESA', 'PINO', 100, 'E', '9', NULL, 'A')";
		exportar(deA, "INSERT INTO PERSO_IGAC VALUES (12241, 1, 'RAUL', 'MESA', 'PINO', 40, 'C', '8', NULL, 'DE'),"
				+ " (12241, 2, 'RAUL', 'MESA', 'PINO', 60, 'C', '8', NULL, 'DE')");
		// With both sets inserted, the kept owner is the one whose rows carry 'DE', with 60 from
		// annotation 2 rather than 40 from annotation 1, and the share has no ".0".
		assertEquals("CC 8 RAUL MESA PINO 60;", propietarios());
		exportar(deA);
		// Without the 'DE' rows, the 'A' owner of annotation 2 is kept, with code 'E' written as
		// CE.
		assertEquals("CE 9 LUZ MESA PINO 100;", propietarios());
		exportar("INSERT INTO PERSO_IGAC VALUES (12241, 5, 'IVAN', 'CRUZ', 'ORO', 100, 'C', '10', 'X', 'A'),"
				+ " (12241, 5, 'IVAN', 'CRUZ', 'ORO', 100, 'C', '11', 'X', 'A'), (12241, 5, 'IVAN', 'CRUZ', 'ORO', 100, 'S', '12', 'X', 'A')");
		// Three rows of one name, with documents 10, 11 and 12, give a single owner.
		assertEquals(1, propietarios().split(";").length);
	}

	@Test
	public void elResumenSeCortaEn2000Caracteres() throws Exception {
		exportar("INSERT INTO LINDE_IGAC VALUES (12241, REPEAT('L', 2500))");
		// A 2500-character boundary text comes out with 2000 characters.
		assertEquals(2000, xpath("//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Linderos']/ODO_RESUMEN").length());
	}
}
