/*
 * Checks that Export.main and ExportSIR.main each print today's date as day-month-year, capturing
 * System.out through Ventana.impreso.
 */
package gov.cyronex.snr2xml.export;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Test;

/** The mains of Export and ExportSIR print today's date as day-month-year. */
public class FechaTest {

	private static String hoy() {
		LocalDate hoy = LocalDate.now();
		// Day and month are not zero-padded: day 5 of month 3 begins "5-3-".
		return hoy.getDayOfMonth() + "-" + hoy.getMonthValue() + "-" + hoy.getYear();
	}

	@Test
	public void exportMainImprimeLaFechaDeHoy() throws Exception {
		// trim drops the line end printed after the date.
		assertEquals(hoy(), Ventana.impreso(() -> Export.main(new String[0])).trim());
	}

	@Test
	public void exportSIRMainImprimeLaFechaDeHoy() throws Exception {
		assertEquals(hoy(), Ventana.impreso(() -> ExportSIR.main(new String[0])).trim());
	}
}
