package gov.cyronex.snr2xml.export;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Opens the window as a user does, through ExportGUI.main (each test class runs in its own JVM),
 * answers its dialogs and reads what the program prints.
 */
class Ventana {

	/** Runs each statement on the window's database, through the stand-in driver. */
	static void ejecutar(String... sqls) throws Exception {
		if (ExportGUI.user == null) {
			// the window's own connection settings, which main reads first
			Method leer = ExportGUI.class.getDeclaredMethod("leerParametros");
			leer.setAccessible(true);
			leer.invoke(null);
		}
		OracleDataSource ods = new OracleDataSource();
		ods.setDatabaseName(ExportGUI.databaseName);
		ods.setUser(ExportGUI.user);
		ods.setPassword(ExportGUI.password);
		Connection conn = ods.getConnection();
		Statement stmt = conn.createStatement();
		for (String sql : sqls)
			stmt.execute(sql);
		conn.close();
	}

	interface Accion {
		void correr() throws Exception;
	}

	/** What the action printed on System.out, which is printed there too once it ends. */
	static String impreso(Accion accion) throws Exception {
		PrintStream consola = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(salida, true));
		try {
			accion.correr();
		} finally {
			System.setOut(consola);
		}
		consola.print(salida);
		return salida.toString();
	}

	static void enEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Presses the window's button with that text on the event thread, without waiting. */
	static void pulsar(final String texto) {
		for (Window w : Window.getWindows())
			if (w instanceof JFrame) {
				final AbstractButton b = (AbstractButton) buscar(w, c -> c instanceof AbstractButton && texto.equals(((AbstractButton) c).getText()));
				if (b != null) {
					SwingUtilities.invokeLater(b::doClick);
					return;
				}
			}
		throw new AssertionError("no button " + texto);
	}

	/** Waits for the open dialog, presses its first button and returns the dialog's message. */
	static String cerrarDialogo() throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = (JOptionPane) buscar(w, c -> c instanceof JOptionPane);
					AbstractButton b = (AbstractButton) buscar(pane, c -> c instanceof AbstractButton);
					enEdt(b::doClick);
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog opened");
	}

	private static Component buscar(Component c, Predicate<Component> criterio) {
		if (criterio.test(c))
			return c;
		if (c instanceof Container)
			for (Component hijo : ((Container) c).getComponents()) {
				Component hallado = buscar(hijo, criterio);
				if (hallado != null)
					return hallado;
			}
		return null;
	}
}
