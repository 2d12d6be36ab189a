/*
 * Builds printable exports of tour days with the com.lowagie PDF API: a per-day info sheet,
 * elevation-profile sheets, map sheets, and map PNG images, optionally split along the route.
 * saveToPDF forwards to saveToPDF_alt. That method gathers the day's variants, may rewrite the
 * file name, and calls addPage once per page. addPage wraps its layout in day.markStartEndItems()
 * and runs the returned undo in a finally block. saveMapToPDF and saveMapToRoadbookPDF switch the
 * tour's current day while rendering and reset it afterwards. The map exports collect tile-load
 * failures in a NotificationDialogTileLoadEnforcer and show them once the file work ends. Every
 * public save method catches Exception and prints the stack trace instead of throwing.
 */
package de.elbelio.tourenplaner.tools;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.GMMImagePrinter;
import de.elbelio.tourenplaner.client.gui.GMMImagePrinter.NotificationDialogTileLoadEnforcer;
import de.elbelio.tourenplaner.client.gui.GMMapPanel.MapTileLoadEnforcer;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Day.ShortDayKey;
import de.elbelio.tourenplaner.common.tour.Day.UndoMarkStartEndItems;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.PngEncoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds two number formatters as instance state, so one instance must not be used by several
 * threads at the same time.
 */
public class PdfExport
{
	/**
	 * Distance text with one decimal and grouping, using the default locale's separators; for
	 * example 1234.56 km is printed as 1,234.6 (or 1.234,6 in a German locale).
	 */
	public final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	/**
	 * Altitude and climb text rounded to whole metres with grouping; for example 2757.6 becomes
	 * 2,758.
	 */
	public final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	
    private static final Logger LOG = LoggerFactory.getLogger(PdfExport.class);

    /**
     * The only way for outside code to get an instance, because the constructor is private; every
     * instance it builds comes from PdfExport::new.
     */
    public static final ThreadInstanceSupplier<PdfExport> perThread = new ThreadInstanceSupplier<>(PdfExport::new);

    private PdfExport()
    {
    }

    /**
     * Writes the A4 info sheet for a day. Peers are every day of the tour whose title yields the
     * same short-day number, so 3a, 3b and 3c are peers of each other. With joinVariants, each
     * peer gets its own page, in tour order. With joinVariants and subvariantsAreNoop, only the
     * first variant writes the file and later variants return without output. A day whose title
     * yields no key gets an empty peer list and a single page.
     */
    public void saveToPDF_alt(File filename,Day day,MapTileLoadEnforcer enforcer,boolean joinVariants,boolean subvariantsAreNoop)
    {
    	Tour tour = day.tour;
    	
    	// find all variants for this day (same day number)
    	List<Day> peers = new ArrayList<>();
    	ShortDayKey selfKey = day.getShortDayFromTitle();
    	// Without a short-day key the peer search is skipped entirely, which later forces the
    	// single-page branch.
    	if (selfKey != null)
    	{
    		for (Day d : tour.getDays())
    		{
    			ShortDayKey dShort = d.getShortDayFromTitle();
    			if (    dShort != null
    				 && dShort.number == selfKey.number
    			   )
    			{
    				// The early return fires when the loop reaches this day after an earlier peer
    				// was already collected. For example, exporting 3b with 3a listed before it
    				// returns at once, because the export for 3a already wrote 3a and 3b together.
    				if (    day == d
    					 && joinVariants
    					 && subvariantsAreNoop
    					 && ! peers.isEmpty()
    				   )
    				{
    					return; // already exported together with an earlier variant of this day
    				}
    				peers.add(d);
    			}
    		}
    	}
    	
        Document document = new Document(PageSize.A4);
		try
		{
            // Needs more than one peer; selfKey is then non-null, so getShortDayFromTitle on the
            // next lines cannot yield null here.
            if (    joinVariants
            	 && subvariantsAreNoop
            	 && peers.size() > 1
               )
            {
            	// if text around number in filename take that number and put variants addons just to there
            	String name = filename.getName();
            	
        		ShortDayKey shortDayFromTitle = day.getShortDayFromTitle();
        		// The \Q..\E block matches the key literally. For example, "tour_3a.pdf" with key
        		// 3 and variant "a" gives group 1 "tour_" and group 2 ".pdf". If the name does not
        		// contain the key, it stays unchanged.
        		Matcher matcher = Pattern.compile("(.*?)\\Q" + shortDayFromTitle.number + shortDayFromTitle.variant + "\\E(.*)").matcher(name);
        		if (matcher.matches())
        		{
        			StringBuilder sb = new StringBuilder();
        			sb.append(matcher.group(1));
        			sb.append(shortDayFromTitle.number);
        			int added = 0;
        			int lenBefore = sb.length();
        			// Collects the variant letters of all peers in tour order. With peers 3a and
        			// 3b, the name becomes "tour_3ab.pdf". Variants that are not exactly one ASCII
        			// letter, such as "a2", are skipped.
        			for (Day p : peers)
	    			{
	    				ShortDayKey sdft = p.getShortDayFromTitle();
	    				if (    sdft != null
	    					 && sdft.variant.matches("[a-zA-Z]") // just one letter and no numbers
	    					)
	    				{
	    					sb.append(sdft.variant);
	    					added++;
	    				}
	    			}
        			// If fewer than two peers have a one-letter variant, all letters are dropped;
        			// "tour_3a.pdf" then becomes "tour_3.pdf".
        			if (added < 2)
        				sb.setLength(lenBefore); // suppress single variants
        			sb.append(matcher.group(2));
					filename = new File(filename.getParent(), sb.toString());
        		}
            }
            
            // Creates the target file or truncates an existing one before any page is laid out.
            PdfWriter.getInstance(document, Files.newOutputStream(filename.toPath()));
            
            document.open();
            
            // An empty peer list means there are no variants, so the single page is written. Even
            // without joining, the peer list is passed on so the map can still show the other
            // variants.
            if (! joinVariants || peers.isEmpty())
            {
            	addPage(document, day, peers, enforcer);
            }
            else
            {
                document.setPageCount(peers.size());
                
                // The open document already starts on a page, so a page break goes only between
                // peers and never before the first one.
                boolean first = true;
            	for (Day d : peers)
            	{
            		if (first)
            			first = false;
            		else
            			document.newPage();
            		
            		addPage(document, d, peers, enforcer);
            	}
            }
            
			document.close();
		}
		catch (Exception e)
		{
			// Any failure, including a bad region ID or image error from addPage, ends here. The
			// caller is not told, and the file may be left partly written.
			e.printStackTrace();
		}
        
    }
    
    public void addPage(Document document,Day day,List<Day> peers,MapTileLoadEnforcer enforcer) throws IOException, DocumentException
    {
        Tour tour = day.tour;

        UndoMarkStartEndItems undoMarkStartEndItems = day.markStartEndItems();
        try
        {
            Font titleFont = new Font(Font.HELVETICA, 20, Font.BOLD);
            titleFont.setColor(Color.white);

            Font fontInfosLeft = new Font(Font.HELVETICA, 9, Font.BOLD);
            fontInfosLeft.setColor(Color.white);
            Font fontInfosRight = new Font(Font.HELVETICA, 9, Font.NORMAL);
            fontInfosRight.setColor(Color.white);
            Font fontDescription = new Font(Font.HELVETICA, 9, Font.NORMAL);
            fontDescription.setColor(Color.black);

            Font fontRoadbookHeader = new Font(Font.HELVETICA, 8, Font.BOLD);
            fontRoadbookHeader.setColor(Color.black);
            Font fontRoadbook = new Font(Font.HELVETICA, 8, Font.NORMAL);
            fontRoadbook.setColor(Color.black);

            // Falls back from the day title to the tour title, then to a fixed text. The trim
            // makes a title of only spaces count as blank.
            String title = day.getTitle().trim();
            if (title.length() == 0)
                title = tour.getTitle().trim();
            if (title.length() == 0)
            {
                title = "bergrad.example Tourentipp";
            }
            String description = day.getDescription().trim();
            if (description.length() == 0)
                description = tour.getDescription().trim();

            // Region IDs are strings parsed as long, and blank entries are skipped. The label
            // becomes plural once a second name is appended. For example, IDs ["12", "", "7"] give
            // "Region A, Region B" under "Regionen: ". A non-numeric ID throws
            // NumberFormatException, which aborts the page.
            String regiontitle = "Region: ";
            List<String> listRegions = day.getRegionIDs();
            StringBuilder region = new StringBuilder();
            for (String s : listRegions)
            {
                if (Nullsafe.hasText(s))
                {
                    Region reg = TourenplanerEngine.getInstance().getRegionByID(Long.parseLong(s));
                    if (region.length() > 0)
                    {
                        region.append(", ");
                        regiontitle = "Regionen: ";
                    }
                    region.append(reg.getName());
                }
            }

            // Collects landmarks of type 1 whose name OtherUtils.isValid accepts, in tour-item
            // order, as "name (altitude m)" separated by commas, e.g. "Pass A (2,758 m), Pass B
            // (2,106 m)".
            StringBuilder paesse = new StringBuilder();
            List<TourItem> tourItems = day.getTourItems();
            for (TourItem touritem : tourItems)
            {
                Landmark landmark = touritem.getLandmark();
                String s = landmark.getName();
                if (    OtherUtils.isValid(s)
                     && landmark.getType() == 1
                   )
                {
                    if (paesse.length() > 0)
                    {
                        paesse.append(", ");
                    }
                    paesse.append(s);
                    paesse.append(" (");
                    paesse.append(fmtAltitude.format(landmark.getAltitude()));
                    paesse.append(" m)");
                }
            }

            // Laden der Werte
            String[] infoLabels = {"Länge", "Höhendifferenz", "Höchster Punkt"};
            // Index-aligned with infoLabels; a day of 85.24 km gives "85.2 km" in the first row.
            String[] infoValues = {fmtDistance.format(day.getLength()) + " km", fmtAltitude.format(day.getTotalclimb()) + " m", fmtAltitude.format(day.getMaxAltitude()) + " m"};

            // Relative widths of 4.28 : 0.1 : 1.12 give the title about 78% of the page width, the
            // gap about 2% and the logo about 20%.
            PdfPTable tableTitle = new PdfPTable(new float[]{4.28F, .1F, 1.12F});
            tableTitle.setWidthPercentage(100.0F);

            // title
            Paragraph p = new Paragraph(" " + title, titleFont);
            p.setAlignment(Element.ALIGN_CENTER);
            PdfPCell cell = new PdfPCell(p);
            java.awt.Color titleRed = new java.awt.Color(191, 0, 5);
            cell.setBackgroundColor(titleRed);
            cell.setBorder(0);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setFixedHeight(40.0F);
            tableTitle.addCell(cell);

            // empty
            cell = new PdfPCell(p);
            cell.setBackgroundColor(Color.white);
            cell.setBorder(0);
            cell.setBorderWidth(0);
            cell.setFixedHeight(40.0F);
            tableTitle.addCell(cell);

            Image imgPDF = makePdfImage(ImageProvider.getBufferedImage("logo-2019-print.png"));
            // The true flag scales the logo to fit the 40 pt cell instead of keeping its pixel
            // size.
            cell = new PdfPCell(imgPDF, true);
            cell.setPadding(0);
            cell.setUseBorderPadding(false);
            cell.setBackgroundColor(Color.white);
            cell.setBorder(0);
            cell.setBorderWidth(0);
            cell.setFixedHeight(40.0F);
            tableTitle.addCell(cell);
            document.add(tableTitle);

            // info table
            PdfPTable table = new PdfPTable(new float[]{1.0F, .060F, 1.0F});
            table.setWidthPercentage(100.0F);

            // Spans all three columns, so it fills a whole row by itself and the next three cells
            // start a fresh row.
            PdfPCell spacer = new PdfPCell();
            spacer.setColspan(3);
            spacer.setBorder(0);
            spacer.setFixedHeight(10.0F);
            table.addCell(spacer);

            // The left, middle and right cells are filled later and must be added in that order to
            // complete the content row.
            PdfPCell left = new PdfPCell();
            left.setBorderColor(Color.white);
            Paragraph pDummy = new Paragraph(" ", fontInfosRight);
            PdfPCell middle = new PdfPCell(pDummy);
            middle.setBackgroundColor(Color.white);
            middle.setBorderColor(Color.white);
            PdfPCell right = new PdfPCell();
            right.setBorderColor(Color.white);

            // Nested inside the left cell; 0.8 : 1 splits it into about 44% label and 56% value.
            PdfPTable tableInfos = new PdfPTable(new float[]{.8F, 1.0F});
            tableInfos.setWidthPercentage(100.0F);

            // coloured length, climb, height
            for (int i = 0; i < infoLabels.length; i++)
            {
                Paragraph p2 = new Paragraph("  " + infoLabels[i], fontInfosLeft);
                p2.setAlignment(Element.ALIGN_LEFT);
                PdfPCell cell2 = new PdfPCell(p2);
                cell2.setBackgroundColor(new java.awt.Color(113, 157, 168));
                cell2.setBorderColor(Color.WHITE);
                cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell2.setBorderWidthRight(0);
                tableInfos.addCell(cell2);

                Paragraph p3 = new Paragraph("  " + infoValues[i], fontInfosRight);
                PdfPCell cell3 = new PdfPCell(p3);
                cell3.setBackgroundColor(new java.awt.Color(113, 157, 168));
                cell3.setBorderColor(Color.WHITE);
                cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell3.setFixedHeight(20.0F);
                cell3.setBorderWidthLeft(0);
                tableInfos.addCell(cell3);
            }

            // passes
            if (paesse.length() > 0)
            {
                Paragraph pCols1 = new Paragraph("Pässe:", fontInfosLeft);
                pCols1.setAlignment(Element.ALIGN_LEFT);
                Paragraph pCols2 = new Paragraph(paesse + "\r\n", fontInfosRight);
                pCols2.setAlignment(Element.ALIGN_LEFT);
                PdfPCell cellCols = new PdfPCell(pCols1);
                cellCols.addElement(pCols1);
                cellCols.addElement(pCols2);
                cellCols.setColspan(2);
                cellCols.setBackgroundColor(new java.awt.Color(113, 157, 168));
                cellCols.setBorderColor(Color.WHITE);
                pCols1.setLeading(10.0F);
                cellCols.setPaddingLeft(8.0F);
                cellCols.setPaddingBottom(6.0F);
                tableInfos.addCell(cellCols);
            }

            // regions
            Paragraph pRegion1 = new Paragraph(regiontitle, fontInfosLeft);
            pRegion1.setAlignment(Element.ALIGN_LEFT);
            Paragraph pRegion2 = new Paragraph(region + "\r\n", fontInfosRight);
            pRegion2.setAlignment(Element.ALIGN_LEFT);

            PdfPCell cellRegions = new PdfPCell(pRegion1);
            cellRegions.addElement(pRegion1);
            cellRegions.addElement(pRegion2);
            cellRegions.setColspan(2);
            cellRegions.setBackgroundColor(new java.awt.Color(113, 157, 168));
            cellRegions.setBorderColor(Color.WHITE);
            pRegion1.setLeading(10.0F);
            cellRegions.setPaddingLeft(8.0F);
            cellRegions.setPaddingBottom(6.0F);
            tableInfos.addCell(cellRegions);

            PdfPCell cellMapSpacer = new PdfPCell(new Paragraph(" ", fontInfosRight));
            cellMapSpacer.setColspan(2);
            cellMapSpacer.setFixedHeight(10.0F);
            cellMapSpacer.setBorderColor(Color.white);
            tableInfos.addCell(cellMapSpacer);

            // map
            BufferedImage imgMap = GMMImagePrinter.renderImage(
                    1000,
                    800,
                    day.tour,
                    day,
                    peers,
                    false, // greyscale map
                    UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.get(),
                    day.getExtent(),
                    true,
                    true,
                    enforcer);

            Image imgPDFMap = makePdfImage(imgMap);
            PdfPCell cellMap = new PdfPCell(imgPDFMap, true);
            cellMap.setColspan(2);
            cellMap.setBorderColor(Color.white);
            tableInfos.addCell(cellMap);

            // The whole info table becomes the content of the left column cell.
            left.addElement(tableInfos);
            table.addCell(left);

            // roadbook
            PdfPTable tableRoadbook = new PdfPTable(new float[]{3.0F, 1.0F, .8F, .8F, .35F});

            tableRoadbook.setWidthPercentage(100.0F);

            // The name and symbol columns have empty headers; the header row uses the darker grey.
            String[] roadbookLabels = new String[]{"", "Strecke", "Höhe", "Hm", ""};
            for (String roadbookLabel : roadbookLabels)
            {
                Paragraph p2 = new Paragraph(roadbookLabel, fontRoadbookHeader);
                PdfPCell cell2 = new PdfPCell(p2);
                cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell2.setPaddingRight(4.0F);
                cell2.setBackgroundColor(new java.awt.Color(190, 190, 190));
                cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell2.setBorderColor(Color.white);
                cell2.setBorderWidthTop(0);
                cell2.setBorderWidthBottom(0);
                tableRoadbook.addCell(cell2);
            }

            // Counts data rows from 1, so odd rows get the light grey (230) and even rows the
            // darker grey (190). The first data row therefore contrasts with the header.
            int roadbookcount = 1;
    		
            // Keeps items flagged for the roadbook, but drops user landmarks that carry no marker
            // type.
            for (TourItem touritem : tourItems.stream()
                                              .filter(item -> item.isShowInRoadbook() && ! (item.getLandmark() instanceof UserLandmark && item.getMarkerType() == null) )
                                              .collect(Collectors.toList()))
            {

                // landmark name
                p = new Paragraph(" " + touritem.getNameALaCarte(true, true, true, true, false, false, false, ""), fontRoadbookHeader);
                p.setAlignment(Element.ALIGN_RIGHT);
                PdfPCell cellRbName = new PdfPCell(p);
                if (roadbookcount % 2 == 0)
                {
                    cellRbName.setBackgroundColor(new java.awt.Color(190, 190, 190));
                }
                else
                {
                    cellRbName.setBackgroundColor(new java.awt.Color(230, 230, 230));
                }
                cellRbName.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cellRbName.setBorderColor(Color.white);
                cellRbName.setBorderWidthTop(0);
                cellRbName.setBorderWidthBottom(0);
                tableRoadbook.addCell(cellRbName);

                // landmark distance
                p = new Paragraph(fmtDistance.format(touritem.getDistance()) + " ", fontRoadbook);
                p.setAlignment(Element.ALIGN_RIGHT);
                PdfPCell cellRbDistance = new PdfPCell(p);
                if (roadbookcount % 2 == 0)
                {
                    cellRbDistance.setBackgroundColor(new java.awt.Color(190, 190, 190));
                }
                else
                {
                    cellRbDistance.setBackgroundColor(new java.awt.Color(230, 230, 230));
                }
                cellRbDistance.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cellRbDistance.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellRbDistance.setPaddingRight(4.0F);
                cellRbDistance.setBorderColor(Color.white);
                cellRbDistance.setBorderWidthTop(0);
                cellRbDistance.setBorderWidthBottom(0);
                tableRoadbook.addCell(cellRbDistance);

                // landmark height
                Paragraph p4 = new Paragraph(fmtAltitude.format(touritem.getLandmark().getAltitude()) + " ", fontRoadbook);
                p4.setAlignment(Element.ALIGN_RIGHT);
                PdfPCell cellRbAltitude = new PdfPCell(p4);
                if (roadbookcount % 2 == 0)
                {
                    cellRbAltitude.setBackgroundColor(new java.awt.Color(190, 190, 190));
                }
                else
                {
                    cellRbAltitude.setBackgroundColor(new java.awt.Color(230, 230, 230));
                }
                cellRbAltitude.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cellRbAltitude.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellRbAltitude.setPaddingRight(4.0F);
                cellRbAltitude.setBorderColor(Color.white);
                cellRbAltitude.setBorderWidthTop(0);
                cellRbAltitude.setBorderWidthBottom(0);
                tableRoadbook.addCell(cellRbAltitude);

                // landmark climb
                p = new Paragraph(fmtAltitude.format(touritem.getTotalclimb()) + " ", fontRoadbook);
                p.setAlignment(Element.ALIGN_RIGHT);
                PdfPCell cellRbClimb = new PdfPCell(p);
                if (roadbookcount % 2 == 0)
                {
                    cellRbClimb.setBackgroundColor(new java.awt.Color(190, 190, 190));
                }
                else
                {
                    cellRbClimb.setBackgroundColor(new java.awt.Color(230, 230, 230));
                }
                cellRbClimb.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cellRbClimb.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellRbClimb.setPaddingRight(4.0F);
                cellRbClimb.setBorderColor(Color.white);
                cellRbClimb.setBorderWidthTop(0);
                cellRbClimb.setBorderWidthBottom(0);
                tableRoadbook.addCell(cellRbClimb);

                // marker
                PdfPCell cellRbSymbol;
                // Items with a marker type show its icon, fitted into a 10 pt high cell with the
                // row colour behind it. Other items get a blank paragraph so the row still has
                // five cells.
                if (touritem.getMarkerType() != null)
                {
                    ImageIcon icon = TourenplanerApp.getImageIcon(touritem.getMarkerType().symbol);
                    Image imgSymbol = makePdfImage(icon.getImage());
                    if (roadbookcount % 2 == 0)
                    {
                        imgSymbol.setBackgroundColor(new java.awt.Color(190, 190, 190));
                    }
                    else
                    {
                        imgSymbol.setBackgroundColor(new java.awt.Color(230, 230, 230));
                    }
                    cellRbSymbol = new PdfPCell(imgSymbol, true);
                    cellRbSymbol.setFixedHeight(10.0F);
                }
                else
                {
                    p = new Paragraph("  ", fontRoadbook);
                    cellRbSymbol = new PdfPCell(p);
                }
                if (roadbookcount % 2 == 0)
                {
                    cellRbSymbol.setBackgroundColor(new java.awt.Color(190, 190, 190));
                }
                else
                {
                    cellRbSymbol.setBackgroundColor(new java.awt.Color(230, 230, 230));
                }
                cellRbSymbol.setHorizontalAlignment(Element.ALIGN_MIDDLE);
                cellRbSymbol.setBorderColor(Color.white);
                cellRbSymbol.setBorderWidthTop(0);
                cellRbSymbol.setBorderWidthBottom(0);
                tableRoadbook.addCell(cellRbSymbol);

                roadbookcount++;

            }
            // The roadbook sits above the description in the right column.
            right.addElement(tableRoadbook);
            
            // Uses the day's own description. When OtherUtils.isEmpty reports it empty, a single
            // space is used so the cell still gets a paragraph.
            String s = day.getDescription();
            if (OtherUtils.isEmpty(s))
            {
                s = " ";
            }
            p = new Paragraph(s, fontDescription);
            right.addElement(p);
            
            // The gutter and right cells complete the content row begun by the left cell.
            table.addCell(middle);
            table.addCell(right);

            PdfPCell profileCellspacer = new PdfPCell(new Paragraph(" ", fontRoadbook));
            profileCellspacer.setColspan(3);
            profileCellspacer.setFixedHeight(5.0F);
            profileCellspacer.setBorderColor(Color.white);
            table.addCell(profileCellspacer);

            // Uses the scaling stored with the day, whereas addProfileForDay builds a new
            // ProfileScalingInfo. Printing the same day both ways can therefore give different
            // axes.
            ProfileScalingInfo scalingInfo = day.getProfileScalingInfo();
            BufferedImage imgProfile = ProfilePanel.getImage(
                    1200,
                    700,
                    true,
                    true,
                    true,
                    day.getProfile(),
                    scalingInfo,
                    false,
                    1,
                    0.1,
                    null,
                    false);
            
            Image imgPDFProfile = makePdfImage(imgProfile);
            PdfPCell profileCell = new PdfPCell(imgPDFProfile, true);
            profileCell.setBorder(Rectangle.BOX);
            profileCell.setColspan(3);
            profileCell.setFixedHeight(300.0F);
            profileCell.setBorderColor(Color.white);
            profileCell.setHorizontalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(profileCell);

            // copyright
            PdfPCell footer = new PdfPCell(new Paragraph("© bergrad.example GmbH " + new SimpleDateFormat("yyyy").format(new Date()), fontRoadbook));
            footer.setColspan(3);
            footer.setFixedHeight(15.0F);
            footer.setVerticalAlignment(Element.ALIGN_BOTTOM);
            footer.setHorizontalAlignment(Element.ALIGN_RIGHT);
            footer.setBorderColor(Color.white);
            table.addCell(footer);

            document.add(table);
        }
        finally
        {
            // Runs even if layout throws, so the day's items are back to their earlier state
            // before saveToPDF_alt continues or catches the error.
            undoMarkStartEndItems.run();
        }
    }

    /**
     * Converts an AWT image to a PDF image, with no replacement colour for transparent pixels and
     * no forced black-and-white conversion.
     */
    private Image makePdfImage(java.awt.Image img) throws BadElementException, IOException
    {
        return Image.getInstance(img, null, false);
    }

	/**
	 * Public entry point for the info sheet; all logic lives in saveToPDF_alt.
	 */
	public void saveToPDF(File filename,Day day,MapTileLoadEnforcer enforcer,boolean joinVariants,boolean subvariantsAreNoop)
	{
		saveToPDF_alt(filename, day, enforcer, joinVariants, subvariantsAreNoop);
	}

    /**
     * Writes elevation profiles on landscape A4, with document metadata taken from the tour
     * description. A non-null day gives one profile. Otherwise every day is rendered in index
     * order, each made current first, and no explicit page breaks are added. The last day stays
     * current afterwards, since nothing resets it.
     */
    public void saveProfileToPDF(String filename, Tour tour, Day day)
    {

        try
        {

            Document document = new Document(PageSize.A4.rotate());
            PdfWriter.getInstance(document, new FileOutputStream(filename));
            document.open();

            document.addTitle(tour.getDescription());
            document.addAuthor("bergrad.example Routenplaner");
            document.addSubject(tour.getDescription());
            document.addKeywords("bergrad.example Routenplaner");
            document.addCreator("bergrad.example Routenplaner");

            if (day != null)
            {
                addProfileForDay(document, day);
            }
            else
            {
                for (int i = 0; i < tour.getSize(); i++)
                {
                    Day actday = tour.getDay(i);
                    tour.setCurrentday(tour.getDay(i));
                    addProfileForDay(document, actday);
                }
            }
            document.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Lays out a two-column table at about 85% and 15% width. The top row holds a 1200×840 profile
     * image with a fresh ProfileScalingInfo, next to a vertical GradientColorScheme legend. The
     * bottom row holds the title with a credit line, next to the logo. Both top cells are fixed at
     * 470 pt, so profile and legend share one height.
     */
    private void addProfileForDay(Document document, Day day) throws Exception
    {
        Font titleFont = new Font(Font.HELVETICA, 14, Font.BOLD);
        Font copyrightFont = new Font(Font.HELVETICA, 8, Font.NORMAL);

        BufferedImage imgLogo = ImageProvider.getBufferedImage("logo-2019-print.png");
        Image imgLogoPDF = makePdfImage(imgLogo);

        PdfPTable table = new PdfPTable(new float[]{5.50F, 1.0F});
        table.setWidthPercentage(100f);

        // profile with text on the same site
        int width = 1200;
        int height = 840;
        BufferedImage imgProfile = ProfilePanel.getImage(
                width,
                height,
                true,
                true,
                true,
                day.getProfile(),
                new ProfileScalingInfo(day.getProfile(), false),
                false,
                1,
                0.1,
                null,
                false);
        
        Image imgPDFProfile = makePdfImage(imgProfile);
        PdfPCell upperleft = new PdfPCell(imgPDFProfile, true);
        upperleft.setFixedHeight(470f);
        upperleft.setBorder(0);
        table.addCell(upperleft);

        // legend
        GradientColorScheme scheme = new GradientColorScheme();
        BufferedImage imgLegend = scheme.getImageVertical(80, 600, 0.0, 20.0);
        Image imgPDFLegend = makePdfImage(imgLegend);
        PdfPCell upperright = new PdfPCell(imgPDFLegend, true);
        upperright.setBorder(0);
        upperright.setFixedHeight(470f);
        table.addCell(upperright);

        // title and copyright
        String title = day.getTitle();
        // The title is not trimmed here, so a title of only spaces is kept rather than replaced by
        // the KML title.
        if (title == null || title.length() == 0)
        {
            title = day.getKMLTitle();
        }
        Paragraph p = new Paragraph("     " + title, titleFont);
        p.setAlignment(Element.ALIGN_LEFT);
        PdfPCell lowerleft = new PdfPCell(p);
        lowerleft.addElement(p);

        Paragraph pEmptyline = new Paragraph("   ", copyrightFont);
        lowerleft.addElement(pEmptyline);

        Paragraph pCopyright = new Paragraph("         Created by bergrad.example Routenplaner    |   Offline Download unter: http://download.bergrad.example    |    Online: http://online.bergrad.example", copyrightFont);
        lowerleft.addElement(pCopyright);
        lowerleft.setBorder(0);
        lowerleft.setVerticalAlignment(Element.ALIGN_LEFT);
        table.addCell(lowerleft);

        // logo
        PdfPCell lowerright = new PdfPCell(imgLogoPDF, true);
        lowerright.setFixedHeight(50f);
        lowerright.setBorder(0);
        lowerright.setHorizontalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(lowerright);

        document.add(table);
    }

    /**
     * Writes map pages. For an orientation of 0 with a given day, the day's extent chooses the
     * layout: a width/height ratio below 0.95 gives portrait (1), and anything else, including a
     * null extent, gives landscape (2). For example, ratio 0.8 gives 1 and ratio 1.2 gives 2. With
     * day null, an orientation of 0 stays 0, which makes a portrait page.
     */
    public void saveMapToPDF(String filename, Tour tour, Day day, int pageorientation)
    {
        // The current day number is remembered before anything changes, so the day shown before
        // the export is current again at the end, even when the export fails.
        int iCurrent = tour.getCurrentday().getDaynumber();
        NotificationDialogTileLoadEnforcer enforcer = new NotificationDialogTileLoadEnforcer();
        
        try
        {
            if (pageorientation == 0 && day != null)
            {
                Extent extent = day.getExtent();
                if (extent != null && extent.getWidthHeightRatio() < 0.95) // portrait
                {
                    pageorientation = 1;
                }
                else // landscape is default
                {
                    pageorientation = 2;
                }
            }
            Document document;
            if (pageorientation == 2)
            {
                document = new Document(PageSize.A4.rotate());
            }
            else
            {
                document = new Document(PageSize.A4); 
            }

            PdfWriter.getInstance(document, new FileOutputStream(filename));
            document.open();

            // Makes the printed day current before rendering, both for a single day and for each
            // day in the loop.
            if (day != null)
            {
                tour.setCurrentday(day);
                addMapForDay(document, day, pageorientation,enforcer);
            }
            else
            {
                for (int i = 0; i < tour.getSize(); i++)
                {
                    Day actday = tour.getDay(i);
                    tour.setCurrentday(tour.getDay(i));
                    addMapForDay(document, actday, pageorientation,enforcer);
                }
            }
            document.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Failed tile loads collected during all renders are reported once, after the file is
        // closed.
        enforcer.showNotificationIfSomeFailed(TourenplanerApp.getMainWnd());
        
        tour.setCurrentday(tour.getDay(iCurrent));
    }

    /**
     * Despite its name, writes PNG files, one per route section, named from filename without a
     * trailing ".png". For example, "map.png" with 3 splits gives map_1.png, map_2.png and
     * map_3.png. The tour's whole path is used when a tour is given, otherwise the day's path.
     * Given split distances win over equal splitting. The split array must have at least
     * numberOfSplits entries; null entries are skipped, leaving gaps in the numbering.
     */
    public void saveMapToRoadbookPDF(String filename, Tour tour, Day day, int numberOfSplits, double[] splits, int imagewidth, int imageheight, int pageorientation)
    {
        // && binds tighter than ||, so this returns when both tour and day are null, or when fewer
        // than two splits are asked for.
        if ((day == null) && (tour == null)||numberOfSplits<2)return;
        int zoom=1;
        if (filename.endsWith(".png"))filename=filename.substring(0, filename.length()-4);
        int A4_Quarter_Width = imagewidth/zoom;
        int A4_Quarter_Height = imageheight/zoom;
        
        Tour currentTour = tour != null ? tour : day.tour;
        // A null tour is replaced by the day's tour, so the current-day reset works in both cases.
        int iCurrent = currentTour.getCurrentday().getDaynumber();

        boolean bGreyscale = UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean();
        double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();

        NotificationDialogTileLoadEnforcer enforcer = new NotificationDialogTileLoadEnforcer();

        try
        {

            Path path;
            if (tour != null)
                path = tour.getTotalPath();
            else
                path = day.getTotalPath();

            Path[] splitpaths;
            if (splits != null)
                splitpaths = path.splitToGivenDistance(splits);
            else
                splitpaths = path.splitToEqualDistance(numberOfSplits);

            for (int i = 0; i < numberOfSplits; i++)
            {
                if (splitpaths[i] != null)
                {
                    Pathlike pathToPrint = splitpaths[i];
                    int width = A4_Quarter_Width;
                    int height = A4_Quarter_Height;

                    // Orientation 0 swaps width and height for a section whose extent ratio is
                    // below 0.95, and 1 always swaps. For example, 1200×800 becomes 800×1200. Any
                    // other value keeps the size as given.
                    if (pageorientation == 0)
                    {
                        Extent extent = pathToPrint.getExtent();
                        if (extent != null && extent.getWidthHeightRatio() < 0.95) // portrait
                        {
                            width = A4_Quarter_Height;
                            height = A4_Quarter_Width;
                        }
                    }
                    else if (pageorientation == 1) // portrait
                    {
                        width = A4_Quarter_Height;
                        height = A4_Quarter_Width;
                    }

                    String outputfilename = filename + "_" + (i + 1) + ".png";

                    BufferedImage imgMap = GMMImagePrinter.renderImage(
                            width,
                            height,
                            tour,
                            day,
                            null,
                            bGreyscale,
                            actTransparency,
                            pathToPrint.getExtent(),
                            true,
                            true,
                            enforcer);

                    FileOutputStream out = new FileOutputStream(outputfilename);
                    PngEncoder encoder = new PngEncoder(imgMap, true, null, 3);
                    encoder.encode(out);
                    out.close();
                }
            }

            currentTour.setCurrentday(day);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        enforcer.showNotificationIfSomeFailed(TourenplanerApp.getMainWnd());
        // Runs after the catch, so the originally current day is reset even when a section fails.
        currentTour.setCurrentday(currentTour.getDay(iCurrent));

    }

    /**
     * Renders one image of the caller's size with greyscale and transparency from the user
     * settings. No extent is passed, and the file is written as PNG.
     */
    public void saveMapToPNG(String filename, Tour tour, Day day, int width, int height)
    {

        boolean bGreyscale = UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean();
        double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();

        NotificationDialogTileLoadEnforcer enforcer = new NotificationDialogTileLoadEnforcer();

        try
        {

            BufferedImage imgMap = GMMImagePrinter.renderImage(
                    width,
                    height,
                    tour,
                    day,
                    null,
                    bGreyscale,
                    actTransparency,
                    null,
                    false,
                    false,
                    enforcer);

            FileOutputStream out = new FileOutputStream(filename);
            PngEncoder encoder = new PngEncoder(imgMap, true, null, 3);
            encoder.encode(out);
            out.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        enforcer.showNotificationIfSomeFailed(TourenplanerApp.getMainWnd());
    }

    /**
     * Adds one map page. The render size comes from the text-zoom setting as 2000 / zoom on the
     * long side: landscape (2) uses long × 0.6, any other orientation 0.7 × long. For example,
     * zoom 1.25 gives 1600×960 landscape or 1120×1600 portrait. A zoom of 0 gives Infinity, which
     * the int cast clamps to Integer.MAX_VALUE.
     */
    private void addMapForDay(Document document, Day day, int pageorientation, MapTileLoadEnforcer enforcer) throws Exception
    {
        Font titleFont = new Font(Font.HELVETICA, 14, Font.BOLD);
        Font copyrightFont = new Font(Font.HELVETICA, 8, Font.NORMAL);

        // Sets the document metadata again on every call, using the tour's description for both
        // title and subject.
        document.addTitle(day.tour.getDescription());
        document.addAuthor("bergrad.example Routenplaner");
        document.addSubject(day.tour.getDescription());
        document.addKeywords("bergrad.example Routenplaner");
        document.addCreator("bergrad.example Routenplaner");

        BufferedImage imgLogo = ImageProvider.getBufferedImage("logo-2019-print.png");
        Image imgLogoPDF = makePdfImage(imgLogo);

        PdfPTable table = new PdfPTable(new float[]{5.50F});
        table.setWidthPercentage(100f);

        double zoomFactor = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
        boolean bGreyscale = UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean();
        double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
        
        double longSide = 2000;
        longSide = longSide / zoomFactor;
        int width = (int) (longSide);
        int height = (int) (width * 0.6);
        if (pageorientation != 2)
        {
            height = (int) (longSide);
            width = (int) (height * 0.7);
        }
        
        BufferedImage imgMap = GMMImagePrinter.renderImage(
                width,
                height,
                null,
                day,
                null,
                bGreyscale,
                actTransparency,
                null,
                false,
                false,
                enforcer);

        Image imgPDFProfile = makePdfImage(imgMap);
        PdfPCell upperleft = new PdfPCell(imgPDFProfile, true);
        // The map cell is 470 pt high on landscape pages and 700 pt on portrait pages; the image
        // is scaled to fit.
        if (pageorientation == 2)
        {
            upperleft.setFixedHeight(470f);
        }
        else
        {
            upperleft.setFixedHeight(700f);
        }
        upperleft.setBorder(0);
        upperleft.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(upperleft);

        // 2. table for logo, title and copyright
        PdfPTable table2 = new PdfPTable(new float[]{5.50F, 1.0F});
        table2.setWidthPercentage(100f);
        // title and copyright
        String title = day.getTitle();
        if (title == null || title.length() == 0)
        {
            title = day.getKMLTitle();
        }
        Paragraph p = new Paragraph("     " + title, titleFont);
        p.setAlignment(Element.ALIGN_LEFT);
        PdfPCell lowerleft = new PdfPCell(p);
        lowerleft.addElement(p);

        Paragraph pEmptyline = new Paragraph("   ", copyrightFont);
        lowerleft.addElement(pEmptyline);
        String sCopyrightText = "         Created by bergrad.example Routenplaner    |   Offline Download unter: http://download.bergrad.example";
        // The online link is added only on landscape pages; portrait pages keep the shorter credit
        // line.
        if (pageorientation == 2)
        {
            sCopyrightText += "    |    Online: http://online.bergrad.example";
        }

        Paragraph pCopyright = new Paragraph(sCopyrightText, copyrightFont);
        lowerleft.addElement(pCopyright);
        lowerleft.setBorder(0);
        lowerleft.setVerticalAlignment(Element.ALIGN_LEFT);
        table2.addCell(lowerleft);

        // logo
        PdfPCell lowerright = new PdfPCell(imgLogoPDF, true);
        lowerright.setFixedHeight(50f);
        lowerright.setBorder(0);
        lowerright.setHorizontalAlignment(Element.ALIGN_LEFT);
        lowerright.setVerticalAlignment(Element.ALIGN_BOTTOM);
        table2.addCell(lowerright);

        // The map table goes first, then the title-and-logo table below it.
        document.add(table);
        document.add(table2);
    }
}
