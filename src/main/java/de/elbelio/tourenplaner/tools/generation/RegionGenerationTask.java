/*
 * Writes one region's outline as KML and zips it to KMZ. If the region has a valid extent, it also
 * writes an XML file with the id, name, extent corners and boundary coordinates. All files are
 * named "location_<id>" with their extension. generate attempts both steps even if the first
 * fails, and returns false if either throws. targetFileExists requires all three files.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.tools.KMLTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class RegionGenerationTask extends GenerationTask {
  final LocationRegion region;

  public RegionGenerationTask(final LocationRegion region) {
    this.region = region;
  }

  @Override
  boolean generate(final String baseOutputDir) {
    boolean rc = true;
    final String kmlName = baseOutputDir + "location_" + region.getId() + ".kml";
    final String kmzName = baseOutputDir + "location_" + region.getId() + ".kmz";
    String name = region.getName();
    // A null or empty name becomes "Unknown region" in the KML and XML output, but getName still
    // uses the raw name.
    if (name == null || name.length() == 0) name = "Unknown region";
    try {
      KMLTool.writePathKML(region, name, new FileOutputStream(kmlName));
      // The KML entry inside the KMZ is always named "elbelio.kml", and the plain KML file is kept
      // beside it.
      CommonUtils.zipFile(kmlName, kmzName, "elbelio.kml");
    } catch (final Exception e) {
      e.printStackTrace();
      rc = false;
    }
    try {
      final Extent extent = region.getExtent();
      if (extent != null && extent.isValid()) {
        final String xmlName = baseOutputDir + "location_" + region.getId() + ".xml";
        OutputStreamWriter fXMLOut;
        // The ISO-8859-1 writer matches the encoding declared in the header. Characters outside
        // that charset are replaced by the encoder's default replacement.
        fXMLOut = new OutputStreamWriter(new FileOutputStream(xmlName), StandardCharsets.ISO_8859_1);
        // Every line ends in CR LF.
        fXMLOut.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>\r\n");
        fXMLOut.write("<elbelio_location>\r\n");

        fXMLOut.write("   <id>");
        fXMLOut.write("" + region.getId());
        fXMLOut.write("</id>\r\n");

        fXMLOut.write("   <name>");
        // escape markup characters so the name cannot break the XML
        fXMLOut.write(name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        fXMLOut.write("</name>\r\n");

        fXMLOut.write("   <extent>\r\n");
        fXMLOut.write("      <ll.x>");
        // Corner values are written with Java's default double-to-string conversion.
        fXMLOut.write("" + extent.getLl().getX());
        fXMLOut.write("</ll.x>\r\n");
        fXMLOut.write("      <ll.y>");
        fXMLOut.write("" + extent.getLl().getY());
        fXMLOut.write("</ll.y>\r\n");
        fXMLOut.write("      <ur.x>");
        fXMLOut.write("" + extent.getUr().getX());
        fXMLOut.write("</ur.x>\r\n");
        fXMLOut.write("      <ur.y>");
        fXMLOut.write("" + extent.getUr().getY());
        fXMLOut.write("</ur.y>\r\n");
        fXMLOut.write("   </extent>\r\n");

        fXMLOut.write("   <boundary>");
        // Writes the region's coordinate string exactly as returned, with no escaping.
        fXMLOut.write("" + region.getPointsAsKoordinatenString());
        fXMLOut.write("</boundary>\r\n");
        fXMLOut.write("</elbelio_location>\r\n");
        fXMLOut.close();
      }
    } catch (final Exception e) {
      e.printStackTrace();
      rc = false;
    }
    return rc;
  }

  @Override
  String getTargetFilename(final String baseDir) {
    // The KMZ is the representative target, although targetFileExists also checks the KML and XML
    // files.
    return baseDir + "location_" + region.getId() + ".kmz";
  }

  @Override
  String getName() {
    return region.getId() + " - " + region.getName();
  }

  @Override
  public boolean targetFileExists(final String baseOutputDir) {
    boolean rc = new File(baseOutputDir + "location_" + region.getId() + ".kmz").exists();
    rc &= new File(baseOutputDir + "location_" + region.getId() + ".kml").exists();
    rc &= new File(baseOutputDir + "location_" + region.getId() + ".xml").exists();
    return rc;
  }

}
