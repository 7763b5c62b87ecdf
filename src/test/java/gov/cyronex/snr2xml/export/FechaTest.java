package gov.cyronex.snr2xml.export;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;

import org.junit.Test;

/** The mains of Export and ExportSIR print today's date as day-month-year. */
public class FechaTest {

	private static String impreso(Runnable main) {
		PrintStream consola = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(salida, true));
		try {
			main.run();
		} finally {
			System.setOut(consola);
		}
		return salida.toString().trim();
	}

	private static String hoy() {
		LocalDate hoy = LocalDate.now();
		return hoy.getDayOfMonth() + "-" + hoy.getMonthValue() + "-" + hoy.getYear();
	}

	@Test
	public void exportMainImprimeLaFechaDeHoy() {
		assertEquals(hoy(), impreso(() -> Export.main(new String[0])));
	}

	@Test
	public void exportSIRMainImprimeLaFechaDeHoy() {
		assertEquals(hoy(), impreso(() -> ExportSIR.main(new String[0])));
	}
}
