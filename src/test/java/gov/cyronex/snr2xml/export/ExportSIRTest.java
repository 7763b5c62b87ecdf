/*
 * Runs ExportSIR.generarxml_antes on a Guainia data set, with the municipio picked in the export
 * window and the constructor fed from the window's static fields. It then checks the XML file the
 * method writes through XPath, and its console output through the captured text. Each exportar
 * call overwrites the shared output text and parsed document, so every assertion reads the latest
 * run.
 */
package gov.cyronex.snr2xml.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** ExportSIR.generarxml_antes, called with the window up on the municipio chosen in it. */
public class ExportSIRTest {

	/**
	 * Temporary output folder, set once as the window's path so that every run writes its file
	 * there.
	 */
	private static File carpeta;
	/**
	 * Everything the latest run printed; the tests search it for the owner-query and
	 * table-creation messages.
	 */
	private static String salida;
	private static Document documento;

	@BeforeClass
	public static void abrirVentana() throws Exception {
		// INIRIDA's zone Z1 holds 940-1 to 940-3, with 940-3 inactive. BARRANCO's zone Z2 holds
		// 940-4 to 940-7, each built for one owner case: 940-4 is annotated only under naturaleza
		// '0999', 940-5 has no annotation, 940-6 has one name under two documents, and 940-7 has
		// two names where one contains the other.
		Ventana.ejecutar("INSERT INTO SIR_NE_DEPARTAMENTO VALUES ('94', 'GUAINIA')",
				"INSERT INTO SIR_NE_MUNICIPIO VALUES ('94', '001', 'INIRIDA'), ('94', '002', 'BARRANCO')",
				"INSERT INTO SIR_NE_ZONA_REGISTRAL VALUES ('Z1', '940', '94', '001'), ('Z2', '940', '94', '002')",
				"INSERT INTO SIR_NE_NATURALEZA_JURIDICA VALUES ('0125', 'X'), ('0999', 'Y')",
				"INSERT INTO SIR_NE_COMPLEMENTACION VALUES ('CP1', DATE '1999-12-31', 'VIENE DE LA 940-0')",
				"INSERT INTO SIR_NE_FOLIO VALUES ('940-1', '940', 'Z1', 'S', '94001000', 2, 'LINDA CON ÑUÑOA', DATE '2001-02-03', 'CP1', NULL),"
						+ " ('940-2', '940', 'Z1', 'S', NULL, 1, NULL, NULL, NULL, 'SIN NOVEDAD'),"
						+ " ('940-3', '940', 'Z1', 'N', NULL, 1, NULL, NULL, NULL, NULL),"
						+ " ('940-4', '940', 'Z2', 'S', NULL, 1, NULL, NULL, NULL, NULL),"
						+ " ('940-5', '940', 'Z2', 'S', NULL, 1, NULL, NULL, NULL, NULL),"
						+ " ('940-6', '940', 'Z2', 'S', NULL, 1, NULL, NULL, NULL, NULL),"
						+ " ('940-7', '940', 'Z2', 'S', NULL, 1, NULL, NULL, NULL, NULL)",
				"INSERT INTO SIR_NE_DIRECCION VALUES (1, '940-1', 'CALLE VIEJA', NULL, NULL, NULL, NULL),"
						+ " (2, '940-1', 'CALLE 5 # 3-20', 'CL', '5', 'KR', '3')",
				"INSERT INTO SIR_NE_TIPO_DOCUMENTO VALUES ('1', 'ESCRITURA')",
				"INSERT INTO SIR_NE_TIPO_OFICINA VALUES ('1', 'NOTARÍA')",
				"INSERT INTO SIR_NE_OFICINA_ORIGEN VALUES ('O1', '1', '94', '1')",
				"INSERT INTO SIR_NE_DOCUMENTO VALUES ('D1', '1', '123', DATE '2005-03-07', 'O1')",
				"INSERT INTO SIR_NE_ANOTACION VALUES ('940-1', '1', '0125', 'D1', DATE '2005-03-10', 'COMPRAVENTA'),"
						+ " ('940-4', '1', '0999', 'D1', NULL, NULL), ('940-6', '1', '0125', 'D1', NULL, NULL),"
						+ " ('940-7', '1', '0125', 'D1', NULL, NULL)",
				"INSERT INTO SIR_NE_CIUDADANO VALUES ('C1', 'ANA', 'RUIZ', 'DIAZ', 'CC', '1001'),"
						+ " ('C2', 'LUIS', 'MORA', 'PAZ', 'CE', '2002'), ('C3', 'EVA', 'SOLA', 'GIL', 'CC', '3003'),"
						+ " ('C4', 'EVA', 'SOLA', 'GIL', 'TI', '44'), ('C5', 'RAUL', 'ARIAS', 'LEON', 'TI', '55'),"
						+ " ('C6', 'RAUL', 'RIAS', 'LEON', 'CC', '66')",
				"INSERT INTO SIR_NE_ANOTACION_CIUDADANO VALUES ('940-1', '1', 'C1', 'A'), ('940-4', '1', 'C2', 'A'),"
						+ " ('940-6', '1', 'C3', 'A'), ('940-6', '1', 'C4', 'A'), ('940-7', '1', 'C5', 'A'), ('940-7', '1', 'C6', 'A')");
		ExportGUI.main(new String[0]);
		carpeta = Files.createTempDirectory("snr2xml").toFile();
		ExportGUI.tPathArchivo.setText(carpeta.getPath());
		// Selecting the departamento fills the municipio list that exportar picks from.
		Ventana.enEdt(() -> ExportGUI.cbxDepartamento.setSelectedItem("94-GUAINIA"));
	}

	/** Chooses the municipio in the window and runs generarxml_antes on it, as Aceptar would run ExportSIR. */
	private static void exportar(String municipio) throws Exception {
		// The selection has to come first, because the constructor below reads idDepto, idMun and
		// the file name that the window derives from it.
		Ventana.enEdt(() -> ExportGUI.cbxMunicipio.setSelectedItem(municipio));
		final ExportSIR exportSir = new ExportSIR(ExportGUI.user, ExportGUI.password, ExportGUI.databaseName,
				ExportGUI.serverName, ExportGUI.tNombreArchivo.getText(), ExportGUI.idDepto, ExportGUI.idMun);
		salida = Ventana.impreso(() -> {
			// The export runs on its own thread while this one closes the final message dialog;
			// join then waits for that thread, so the file is complete before it is parsed.
			Thread hilo = new Thread(exportSir::generarxml_antes);
			hilo.start();
			assertTrue(Ventana.cerrarDialogo().startsWith("Proceso finalizado para "));
			hilo.join();
		});
		documento = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(carpeta, ExportGUI.tNombreArchivo.getText() + ".xml"));
	}

	private static String xpath(String expresion) throws Exception {
		// Results come back as XPath strings, so a count of 2 compares as "2", and a node-set
		// yields the text of its first node.
		return XPathFactory.newInstance().newXPath().evaluate(expresion, documento);
	}

	@Test
	public void escribeLosFoliosActivosConDireccionesPropietariosYDocumentos() throws Exception {
		exportar("001-INIRIDA");
		// Two of INIRIDA's three folios are active.
		assertEquals("procesados 2 de 2", ExportGUI.tNumeroFolio.getText());
		assertEquals("2", xpath("count(/PREDIO_REGISTRO_SIR/FOLIOS/FLI_FOLIO_SIR)"));
		assertEquals("0", xpath("count(//FLI_FOLIO_SIR[FLI_MATRICULA='3'])"));
		String folio = "//FLI_FOLIO_SIR[FLI_MATRICULA='1']";
		// ZRE_ID carries the circle 940, FLI_VALOR is 0, and tipo 2 becomes R.
		assertEquals("940|94001000|94|001|0|R", xpath("concat(" + folio + "/ZRE_ID,'|'," + folio + "/FLI_NO_PREDIAL,'|',"
				+ folio + "/DPT_CODIGO,'|'," + folio + "/MUN_CODIGO,'|'," + folio + "/FLI_VALOR,'|'," + folio + "/FLI_TIPO_PREDIO)"));
		// 940-1 has two address rows, yet only one is written: the one with axis values.
		assertEquals("1", xpath("count(" + folio + "/DIRECCIONES/DIR_DIRECCION_SIR)"));
		assertEquals("CALLE 5 # 3-20|CL|5|KR|3", xpath("concat(" + folio + "//DIR_ESPECIFICACION,'|'," + folio + "//DIR_TIPO_EJE1,'|',"
				+ folio + "//DIR_VALOR_EJE1,'|'," + folio + "//DIR_TIPO_EJE2,'|'," + folio + "//DIR_VALOR_EJE2)"));
		// The share is expected as 0.0 here.
		assertEquals("CC|1001|RUIZ|DIAZ|ANA|0.0", xpath("concat(" + folio + "//CIU_TIPO_DOCUMENTO,'|'," + folio + "//CIU_DOCUMENTO,'|',"
				+ folio + "//CIU_APELLIDO1,'|'," + folio + "//CIU_APELLIDO2,'|'," + folio + "//CIU_NOMBRE,'|'," + folio + "//ANC_PORCENTAJE)"));
		String escritura = folio + "//ODO_OTRO_DOCUMENTO_SIR[TOD_ID='0125']";
		// The reference joins the document type name and its number with " - ", and the date is
		// the document's (2005-03-07), not the annotation's.
		assertEquals("2005-03-07|ESCRITURA - 123|NOTARÍA|94|001", xpath("concat(" + escritura + "/ODO_FECHA,'|'," + escritura
				+ "/ODO_REFERENCIA,'|'," + escritura + "/ODO_ORGANIZACION,'|'," + escritura + "/DPT_CODIGO,'|'," + escritura + "/MUN_CODIGO)"));
		String lindero = folio + "//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Linderos']";
		// The boundary text keeps its words, but its Ñ letters come out as N; 915 is the type code
		// expected for it.
		assertEquals("2001-02-03|915|LINDA CON NUNOA", xpath("concat(" + lindero + "/ODO_FECHA,'|'," + lindero + "/TOD_ID,'|'," + lindero + "/ODO_RESUMEN)"));
		assertEquals("1999-12-31|VIENE DE LA 940-0", xpath("concat(" + folio + "//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Complementaciones']/ODO_FECHA,'|',"
				+ folio + "//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Complementaciones']/ODO_RESUMEN)"));
		// Here the date is the annotation's own, 2005-03-10, not the document's.
		assertEquals("2005-03-10|COMPRAVENTA", xpath("concat(" + folio + "//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Anotaciones']/ODO_FECHA,'|',"
				+ folio + "//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Anotaciones']/ODO_RESUMEN)"));
		// a null date goes through validaFecha and is written empty
		String comentario = "//FLI_FOLIO_SIR[FLI_MATRICULA='2']//ODO_OTRO_DOCUMENTO_SIR[ODO_REFERENCIA='Comentario Matricula']";
		assertEquals("|SIN NOVEDAD", xpath("concat(" + comentario + "/ODO_FECHA,'|'," + comentario + "/ODO_RESUMEN)"));
		// A folio with no address or owner rows still gets one DIRECCIONES and one PROPIETARIOS
		// element.
		assertEquals("1", xpath("count(//FLI_FOLIO_SIR[FLI_MATRICULA='2']/DIRECCIONES)"));
		assertEquals("1", xpath("count(//FLI_FOLIO_SIR[FLI_MATRICULA='2']/PROPIETARIOS)"));
	}

	@Test
	public void propietariosConSusConsultasDeRespaldoYUnaVezCadaNombre() throws Exception {
		exportar("002-BARRANCO");
		// no owner on an annotation of the _T list: the second query takes the newest annotation's
		assertEquals("CE|2002|MORA|PAZ|LUIS", xpath("concat(//FLI_FOLIO_SIR[FLI_MATRICULA='4']//CIU_TIPO_DOCUMENTO,'|',"
				+ "//FLI_FOLIO_SIR[FLI_MATRICULA='4']//CIU_DOCUMENTO,'|',//FLI_FOLIO_SIR[FLI_MATRICULA='4']//CIU_APELLIDO1,'|',"
				+ "//FLI_FOLIO_SIR[FLI_MATRICULA='4']//CIU_APELLIDO2,'|',//FLI_FOLIO_SIR[FLI_MATRICULA='4']//CIU_NOMBRE)"));
		// no owner at all: the second and the third query run, and PROPIETARIOS stays empty
		assertEquals("0", xpath("count(//FLI_FOLIO_SIR[FLI_MATRICULA='5']/PROPIETARIOS/*)"));
		// Splitting on the message and subtracting one counts its occurrences: the second query
		// runs for 940-4 and 940-5, and the third only for 940-5.
		assertEquals(2, salida.split("entro en 2 query de propietarios").length - 1);
		assertEquals(1, salida.split("entro en 3 query de propietarios").length - 1);
		// one name with two documents: written once, with the highest type code
		assertEquals("1", xpath("count(//FLI_FOLIO_SIR[FLI_MATRICULA='6']//CIU_CIUDADANO_SIR)"));
		// Of the 'CC' 3003 and 'TI' 44 documents, TI sorts higher and is the one kept.
		assertEquals("TI|44", xpath("concat(//FLI_FOLIO_SIR[FLI_MATRICULA='6']//CIU_TIPO_DOCUMENTO,'|',//FLI_FOLIO_SIR[FLI_MATRICULA='6']//CIU_DOCUMENTO)"));
		// a name that is only part of another owner's ("RIAS LEON RAUL" in "ARIAS LEON RAUL") is still written
		assertEquals("2", xpath("count(//FLI_FOLIO_SIR[FLI_MATRICULA='7']//CIU_CIUDADANO_SIR)"));
	}

	@Test
	public void lasTablasTYPSeCreanUnaSolaVez() throws Exception {
		// Two runs in a row mean that whatever creates the T and P tables has already happened
		// before the second run, and salida holds only that second run's output.
		exportar("002-BARRANCO");
		exportar("002-BARRANCO");
		assertFalse(salida.contains("creación de tablas de propietarios"));
		assertFalse(salida.contains("Fallo la creación de tablas de propietarios"));
		// Dropping only the P table shows that each list is checked on its own: the next run
		// recreates P but not T.
		Ventana.ejecutar("DROP TABLE SIR_NE_NATURALEZA_JURIDICA_P");
		exportar("002-BARRANCO");
		assertFalse(salida.contains("creación de tablas de propietarios T"));
		assertTrue(salida.contains("creación de tablas de propietarios P"));
	}
}
