package oracle.servidor;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.Normalizer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the Oracle server's own routines, registered as H2 aliases by stubs/snr3.sql:
 * the registry's procedure SIR.SP_GENERA_XML_SNR, DBMS_LOB.SUBSTR, TO_NUMBER, and the
 * CONVERT(text,'US7ASCII') that the stand-in driver hands to convert.
 */
public class Rutinas {

	/**
	 * SIR.SP_GENERA_XML_SNR(depto, mun, OUT xml): one FLI_FOLIO_SIR for each active folio of the
	 * departamento and municipio. H2 hands the third column of the one row back as the OUT
	 * parameter.
	 */
	public static ResultSet generaXmlSnr(Connection conn, String depto, String mun, String xml) throws SQLException, XMLStreamException {
		PreparedStatement ps = conn.prepareStatement("select fol.id_circulo, substr(fol.id_matricula,5), nvl(fol.flio_cod_catastral,' '),"
				+ " LPAD(zr.id_departamento,2,'0'), LPAD(zr.id_municipio,3,'0'), DECODE(fol.id_tipo_predio,1,'U',2,'R','U')"
				+ " from sir_ne_folio fol join sir_ne_zona_registral zr on fol.id_zona_registral = zr.id_zona_registral"
				+ " and fol.id_circulo = zr.id_circulo where fol.id_estado='S' and zr.id_departamento=? and zr.id_municipio=?");
		ps.setString(1, depto);
		ps.setString(2, mun);
		ResultSet rs = ps.executeQuery();
		String[] nombres = { "ZRE_ID", "FLI_MATRICULA", "FLI_NO_PREDIAL", "DPT_CODIGO", "MUN_CODIGO", "FLI_TIPO_PREDIO" };
		StringWriter sw = new StringWriter();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement("PREDIO_REGISTRO_SIR");
		w.writeStartElement("FOLIOS");
		while (rs.next()) {
			w.writeStartElement("FLI_FOLIO_SIR");
			for (int i = 0; i < nombres.length; i++) {
				w.writeStartElement(nombres[i]);
				w.writeCharacters(rs.getString(i + 1) == null ? "" : rs.getString(i + 1));
				w.writeEndElement();
			}
			w.writeEndElement();
		}
		w.writeEndDocument();
		w.close();
		ps.close();
		SimpleResultSet salida = new SimpleResultSet();
		salida.addColumn("P_DEPTO", Types.VARCHAR, 0, 0);
		salida.addColumn("P_MUN", Types.VARCHAR, 0, 0);
		salida.addColumn("P_XML", Types.CLOB, 0, 0);
		salida.addRow(depto, mun, sw.toString());
		return salida;
	}

	/** DBMS_LOB.SUBSTR(text, n): the first n characters. */
	public static String substr(String texto, int cantidad) {
		return texto == null || texto.length() <= cantidad ? texto : texto.substring(0, cantidad);
	}

	public static BigDecimal toNumber(String texto) {
		return texto == null ? null : new BigDecimal(texto.trim());
	}

	/** CONVERT(text,'US7ASCII'): accents dropped, any other character outside ASCII as '?'. */
	public static String convert(String texto, String juego) {
		if (texto == null)
			return null;
		return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\p{ASCII}]", "?");
	}
}
