/*
 * Drives the export window through ExportGUI.main on a small Amazonas data set and checks several
 * things: its combo lists, the folio count and file name it derives from the chosen municipio, its
 * error dialogs, and the XML file that Aceptar writes. The rows are inserted once, before the
 * window opens. Every test reads and changes the same static window fields, so a test that clears
 * the departamento puts "91-AMAZONAS" back before it ends.
 */
package gov.cyronex.snr2xml.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExportGUITest {

	@BeforeClass
	public static void abrirVentana() throws Exception {
		// Four folios cover the cases for LETICIA: 910-11 and 910-12 are active in its zone 91A,
		// 910-13 has state 'N', and 910-14 lies in zone 91B of EL ENCANTO.
		Ventana.ejecutar("INSERT INTO SIR_NE_DEPARTAMENTO VALUES ('91', 'AMAZONAS')",
				"INSERT INTO SIR_NE_MUNICIPIO VALUES ('91', '001', 'LETICIA'), ('91', '263', 'EL ENCANTO')",
				"INSERT INTO SIR_NE_ZONA_REGISTRAL VALUES ('91A', '910', '91', '001'), ('91B', '910', '91', '263')",
				"INSERT INTO SIR_NE_FOLIO (ID_MATRICULA, ID_CIRCULO, ID_ZONA_REGISTRAL, ID_ESTADO, FLIO_COD_CATASTRAL, ID_TIPO_PREDIO)"
						+ " VALUES ('910-11', '910', '91A', 'S', '91001', 2), ('910-12', '910', '91A', 'S', NULL, 1),"
						+ " ('910-13', '910', '91A', 'N', NULL, 1), ('910-14', '910', '91B', 'S', NULL, 1)");
		ExportGUI.main(new String[0]);
		// invokeAndWait returns only after the selection's listeners have run, so the municipio
		// list is filled before any test starts.
		Ventana.enEdt(() -> ExportGUI.cbxDepartamento.setSelectedItem("91-AMAZONAS"));
	}

	private static void elegirMunicipio(String municipio) throws Exception {
		Ventana.enEdt(() -> ExportGUI.cbxMunicipio.setSelectedItem(municipio));
	}

	@Test
	public void listaLosDepartamentosYLosMunicipiosDelElegido() throws Exception {
		assertEquals("--", ExportGUI.cbxDepartamento.getItemAt(0));
		assertTrue(((javax.swing.DefaultComboBoxModel) ExportGUI.cbxDepartamento.getModel()).getIndexOf("91-AMAZONAS") > 0);
		// The list holds the two municipios plus the "--" entry, and EL ENCANTO comes before
		// LETICIA even though its code 263 is higher.
		assertEquals(3, ExportGUI.cbxMunicipio.getItemCount());
		assertEquals("--", ExportGUI.cbxMunicipio.getItemAt(0));
		assertEquals("263-EL ENCANTO", ExportGUI.cbxMunicipio.getItemAt(1));
		assertEquals("001-LETICIA", ExportGUI.cbxMunicipio.getItemAt(2));
	}

	@Test
	public void elMunicipioMuestraSusFoliosActivosYElNombreDelArchivo() throws Exception {
		elegirMunicipio("001-LETICIA");
		// Only 910-11 and 910-12 count, because 910-13 is inactive and 910-14 belongs to the other
		// municipio.
		assertEquals("2", ExportGUI.tNumeroFolio.getText());
		String hoy = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The name joins "imp.reg.", the departamento and municipio names in lower case, and
		// today's date as yyyyMMdd.
		assertEquals("imp.reg.amazonas.leticia." + hoy, ExportGUI.tNombreArchivo.getText());
		elegirMunicipio("--");
		assertEquals("imp.reg.departamento.municipio." + hoy, ExportGUI.tNombreArchivo.getText());
	}

	@Test
	public void aceptarSinDepartamentoOMunicipioMuestraSuError() throws Exception {
		elegirMunicipio("--");
		// pulsar clicks through invokeLater, so a modal dialog does not block this thread;
		// cerrarDialogo then polls for the dialog for up to 400 × 50 ms = 20 s.
		Ventana.pulsar("Aceptar");
		assertEquals("Debe seleccionar un Municipio", Ventana.cerrarDialogo());
		Ventana.enEdt(() -> ExportGUI.cbxDepartamento.setSelectedItem("--"));
		Ventana.pulsar("Aceptar");
		assertEquals("Debe seleccionar un Departamento", Ventana.cerrarDialogo());
		Ventana.enEdt(() -> ExportGUI.cbxDepartamento.setSelectedItem("91-AMAZONAS"));
	}

	@Test
	public void aceptarEscribeLosFoliosActivosDelMunicipio() throws Exception {
		File carpeta = Files.createTempDirectory("snr2xml").toFile();
		ExportGUI.tPathArchivo.setText(carpeta.getPath());
		elegirMunicipio("001-LETICIA");
		Ventana.pulsar("Aceptar");
		assertTrue(Ventana.cerrarDialogo().startsWith("Proceso finalizado para LETICIA (AMAZONAS)"));
		// proceso is joined after the final dialog is closed, so the file is read only once the
		// export thread has ended.
		ExportGUI.proceso.join();
		File xml = new File(carpeta, ExportGUI.tNombreArchivo.getText() + ".xml");
		String texto = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// "11" is the matricula with its "910-" circle prefix removed, and tipo 2 is written as R.
		assertTrue(texto.contains("<FLI_MATRICULA>11</FLI_MATRICULA><FLI_NO_PREDIAL>91001</FLI_NO_PREDIAL>"
				+ "<DPT_CODIGO>91</DPT_CODIGO><MUN_CODIGO>001</MUN_CODIGO><FLI_TIPO_PREDIO>R</FLI_TIPO_PREDIO>"));
		assertTrue(texto.contains("<FLI_MATRICULA>12</FLI_MATRICULA>"));
		assertFalse(texto.contains("<FLI_MATRICULA>13</FLI_MATRICULA>"));
		assertFalse(texto.contains("<FLI_MATRICULA>14</FLI_MATRICULA>"));
		assertEquals("Terminó generación XML!", ExportGUI.tNumeroFolio.getText());
	}
}
