/*
 * Static Swing entry points that export a tour, or one of its days, to TCX, FIT, GPX or PDF, write
 * a tip directory, or upload a tour as a multipart POST. The GPS exports share one flow.
 * checkPreconditions rejects an empty tour or day, calculateSpeed seeds the stored export speed,
 * showExportDialog collects the name and start time, selectFileName picks the target, and the
 * writer runs. The upload writes into a fresh temp directory on a worker thread, then streams the
 * files through a cancellable request body that reports progress. Failures are shown as message
 * dialogs instead of being thrown to the caller.
 */
package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.gui.GMMImagePrinter;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.client.gui.dialog.ProgressDialog;
import de.elbelio.tourenplaner.client.gui.dialog.TippIdDialog;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.FitExport;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.PdfExport;
import de.elbelio.tourenplaner.tools.TippExport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportUi {
    private static final Logger LOG = LoggerFactory.getLogger(ExportUi.class);
    /**
     * Exports day iDay as TCX. The estimated speed is rounded to the nearest whole number before
     * it is stored: 17.6 becomes (long) 18.1, which is 18.
     */
    public static void tourExportTCX(Tour currentTour, int iDay, MapPanel mappanel, JFrame mainwnd) {
        final Day day = currentTour.getDay(iDay);
        if (checkPreconditions(currentTour, mappanel, day)) {
            String tourname = currentTour.exportNameSuggestion();
            double speed = calculateSpeed(currentTour.getDay(iDay));
            UserSettings.getInstance().key_GPS_EXPORT_SPEED.set((long)(speed + 0.5));
            final GPSExportDialog exportdialog = showExportDialog(TPStrings.get("TITLE_EXPORT_AS_x", "TCX"), true, tourname, day, mainwnd);
            if (!exportdialog.isCancelled) {
                // The name typed in the dialog replaces the suggestion and is used both for the
                // file name and for the title inside the file.
                tourname = Nullsafe.firstNonempty(exportdialog.txtBezeichnung.getText(), tourname);
                String filename = selectFileName(tourname, ".tcx", "MENU_TOUR_EXPORT_TCX", mappanel);
                if (filename != null) {
                    try {
                        // Reads the speed back from the setting rather than reusing the local
                        // value, so the writer gets the stored whole-number value.
                        speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get();
                        // getMaxPointCount supplies -1 when waypoint reduction is off or its count
                        // is below 10.
                        CRSTool.perThread.mainOrLocal().writeDayCRS(currentTour, day, new File(filename), getMaxPointCount(), speed, exportdialog.cal, tourname, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    }
                }
            }
        }
    }
    /**
     * Follows the same flow as TCX, but the dialog hides the reduce option, and neither speed nor
     * point limit reaches the FIT writer, even though the speed setting is still overwritten.
     */
    public static void tourExportFit(Tour currentTour, int iDay, MapPanel mappanel, JFrame mainwnd) {
        final Day day = currentTour.getDay(iDay);
        if (checkPreconditions(currentTour, mappanel, day)) {
            String tourname = currentTour.exportNameSuggestion();
            double speed = calculateSpeed(currentTour.getDay(iDay));
            UserSettings.getInstance().key_GPS_EXPORT_SPEED.set((long)(speed + 0.5));
            final GPSExportDialog exportdialog = showExportDialog(TPStrings.get("TITLE_EXPORT_AS_x", ".fit"), false, tourname, day, mainwnd);
            if (!exportdialog.isCancelled) {
                tourname = Nullsafe.firstNonempty(exportdialog.txtBezeichnung.getText(), tourname);
                String filename = selectFileName(tourname, ".fit", "MENU_TOUR_EXPORT_FIT", mappanel);
                if (filename != null) {
                    try {
                        new FitExport()
                            .withTitle(tourname)
                            .withDatetime(exportdialog.cal)
                            .writeDayFile(day, new File(filename));
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    }
                }
            }
        }
    }
    
    /**
     * Selects what tourUpload writes and sends: none only saves the tour as a .qdtp file, while
     * tipp and pass also send rendered files plus a "success" marker.
     */
    public enum FileSet {
        none, tipp, pass
    }

    /**
     * The tour is checked before the day, so an empty tour reports MSG_EMPTY_TOUR even when the
     * day is empty too. On failure a dialog is shown and false is returned.
     */
    private static boolean checkPreconditions(Tour currentTour, MapPanel mappanel, Day day) {
        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return false;
        }
        if (day.getTourItems().isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return false;
        }
        return true;
    }
    /**
     * Does the file work and starts the request on a worker thread named "upload", then shows the
     * progress dialog. The request callbacks hide it again.
     */
    public static void tourUpload(Tour currentTour, MapPanel mappanel, FeedbackClient feedbackClient, JFrame mainwnd, FeedbackClient.LoginData user, FileSet fileset, String url, String knownKey) {
        // Shared by the progress dialog and, from setDelegate onward, the request body. Before
        // that point, cancelling is only noticed by the isCancelled checks on the worker thread.
        final FeedbackClient.CancellableWithStateAndDelegate cancellable = new FeedbackClient.CancellableWithStateAndDelegate();
        final ProgressDialog exportdialog = new ProgressDialog(TPStrings.get("MENU_TOUR_EXPORT_TIPPSITE_UPLOAD"), TPStrings.get("MSG_UPLOAD_PROGRESS"), cancellable);
        boolean includeRendered = fileset != FileSet.none;
        OkHttpClient.Builder clientBuilder = feedbackClient.feedbackOkHttp.get().newBuilder(); 
        FeedbackClient.trustAllIfConfigured(clientBuilder);
        // Redirects are not followed, so a 3xx response and its Location header reach onResponse,
        // which opens that location in the browser. Reading and the whole call are each limited to
        // two minutes.
        final OkHttpClient client = clientBuilder
            .followRedirects(false)
            .followSslRedirects(true)
            .readTimeout(2, TimeUnit.MINUTES)
            .callTimeout(2, TimeUnit.MINUTES)
            .build();
        new Thread(() -> {
            exportdialog.progress(0.0);
            LOG.debug("beginning on thread");
            // Progress scale: file writing fills 0 to 0.3, and the upload body later maps its
            // fraction onto 0.3 to 0.95.
            double uploadPart = 0.6+0.05;
            double renderPart = 0.3;
            File tempFile;
            try {
                {
                    tempFile = Files.createTempDirectory("qdtp_tipp_").toFile();
                    // With no known key, the current time in milliseconds is used. The key appears
                    // in the file name and is also handed to the writer.
                    String key = knownKey != null? knownKey : ("" + System.currentTimeMillis());
                    if (fileset == FileSet.tipp) {
                        // For tipp and none the file name carries user.userId, so user must not be
                        // null there. The pass set omits it.
                        String qdtpFile = user.userId + "_" + key + ".qdtp";
                        TippExport.perThread.mainOrLocal().writeTippFiles(new File(tempFile, qdtpFile), key, currentTour,
                                fraction -> exportdialog.progress(renderPart*fraction));
                    } else if (fileset == FileSet.pass) {
                        String qdtpFile = "pass_" + key + ".qdtp";
                        TippExport.writePassFiles(new File(tempFile, qdtpFile), key, currentTour,
                                fraction -> exportdialog.progress(renderPart*fraction));
                    } else {
                        String qdtpFile = user.userId + "_" + key + ".qdtp";
                        QdtpFileFormat.save(new File(tempFile, qdtpFile), currentTour, currentTour.getCreatedBy(), TourenplanerApp.VERSION);
                        exportdialog.progress(renderPart);
                    }
                }
            } catch (Exception e) {
                // Exceptions that occur after the user has cancelled end the thread without any
                // message.
                if (cancellable.isCancelled()) return;
                e.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                return;
            }
            if (cancellable.isCancelled()) return;
            File success = null;
            // For rendered sets, the writer must leave a file named "success" in the directory. If
            // it is missing, the upload is abandoned.
            if (includeRendered) {
                success = new File(tempFile, "success");
                if (!success.exists()) {
                    LOG.error("success file not created");
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    return;
                }
            }
            // listFiles returns null if the directory cannot be read. Both null and an empty
            // listing abort.
            File[] files = tempFile.listFiles();
            if (files == null || files.length == 0) {
                LOG.error("files missing after success found???");
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                return;
            }
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            MediaType formData = MediaType.parse("multipart/form-data");
            if (formData != null) {
                //noinspection CheckResult //modifies (the RequestBody Builder)
                multipartBuilder.setType(formData);
            }
            //noinspection CheckResult //modifies (the Multipart Builder)
            multipartBuilder.addFormDataPart("erlebnisbericht", null, RequestBody.create(null, "0"));
            MediaType mediatype = MediaType.parse("application/octet-stream");
            {
                // Only the first .qdtp file in listing order is attached, under the field name
                // "qdtp". listFiles gives no ordering guarantee.
                for (File file : files) {
                    if (file.getName().endsWith(".qdtp")) {
                        //noinspection CheckResult //modifies (the Multipart Builder)
                        multipartBuilder.addFormDataPart("qdtp", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                        break;
                    }
                }
                if (includeRendered) {
                    int i = 0;
                    // All other files become fields rendered_0, rendered_1, and so on, in listing
                    // order. The success marker and .qdtp files are skipped here, and the marker
                    // is appended last as its own field.
                    for (File file : files) {
                        String name = file.getName();
                        if ("success".equals(name)
                                || name.endsWith(".qdtp")) continue;
                        //noinspection CheckResult //modifies (the Multipart Builder)
                        multipartBuilder.addFormDataPart("rendered_" + i, name, RequestBody.create(mediatype, file));
                        i++;
                    }
                    if (cancellable.isCancelled()) return;
                    //noinspection CheckResult //modifies (the Multipart Builder)
                    multipartBuilder.addFormDataPart("success", success.getName(), RequestBody.create(mediatype, success));
                }
            }
            //noinspection UnnecessaryLocalVariable //(helps me keep track of Okio forwarding)
            MultipartBody multipartBody = multipartBuilder.build();
            //noinspection CheckResult
            FeedbackClient.ProgressCancellableRequestBody cancellableRequestBody = new FeedbackClient.ProgressCancellableRequestBody(multipartBody, fraction -> exportdialog.progress(0.3 + 0.65*fraction));
            // From here, cancelling through the dialog is forwarded to the request body, which can
            // abort the upload mid-stream.
            cancellable.setDelegate(cancellableRequestBody);
            Request.Builder reqBuilder = new Request.Builder()
                    .url(url)
                    .header("Accept", "text/html");
            reqBuilder.post(cancellableRequestBody);
            // enqueue returns at once and the worker thread finishes. The callbacks run on OkHttp
            // threads and move all UI work onto the Swing event thread.
            client.newCall(reqBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    SwingUtilities.invokeLater(() -> {
                        LOG.debug("failure on UI", e);
                        exportdialog.setVisible(false);
                        if (cancellable.isCancelled()) return;
                        LOG.error("upload failed", e);
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_UPLOADING_TIPP"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    });
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is closed right away because only the status code and headers are
                    // used later, and those stay readable after closing.
                    Nullsafe.consume(response.body(), ResponseBody::close);
                    SwingUtilities.invokeLater(() -> {
                        LOG.debug("success on UI {}", response.code());
                        exportdialog.setVisible(false);
                        // A redirect carrying a non-blank Location opens the browser and reports
                        // success. A redirect without one falls through, and since its code is
                        // below 400 it reaches the plain success message.
                        if (response.isRedirect()) {
                            String location = response.header("Location");
                            if (Nullsafe.hasText(location)) {
                                TourenplanerApp.startBrowser(location);
                                JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_UPLOAD_SUCCESS_BROWSER"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.PLAIN_MESSAGE, TourenplanerApp.getImageIcon("check.png"));
                                return;
                            }
                        }
                        // Any 4xx or 5xx status counts as rejection. Every other status gets the
                        // success message.
                        if (response.code() >= 400) {
                            LOG.error("upload rejected with status {}", response.code());
                            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_UPLOADING_TIPP"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                            return;
                        }
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_UPLOAD_SUCCESS") + "\n(not true: we got a 200 but a real success would be 302\nand open the redirect target)", TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.PLAIN_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    });
                }
            });
            LOG.debug("done on thread");
            return;
        }, "upload").start();
        exportdialog.setVisible(true);
    }
    /**
     * Writes tip files for the whole tour into a numbered subdirectory of a folder the user
     * confirms. It runs on the calling thread, with no progress reporting.
     */
    public static void tourExportTipp(Tour currentTour, MapPanel mappanel, JFrame mainwnd) {
        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        // The hourglass cursor is reset in the finally block, so it is also restored on the early
        // returns for a cancelled dialog or an id without digits.
        HourglassReset hourglassReset = HourglassReset.hourglassCursor();
        try {
            // Starting folder, first available wins: the tip export setting, the folder of the
            // tour's current file, the tours folder, then ".".
            File parentDir = new File(Nullsafe.fallbacks(UserSettings.getInstance().key_PATH_EXPORTTIPPDIR.get(), Nullsafe.mappedOrNull(currentTour.getCurrentFile(), File::getParent), UserSettings.getInstance().key_PATH_TOURENDIR.get(), "."));
            TippIdDialog dialog = new TippIdDialog(parentDir);
            dialog.pack();
            dialog.center();
            dialog.setVisible(true);
            final String idOrNull = dialog.idOrNull;
            if (idOrNull == null) return;
            // The first run of digits becomes the tour number. For example, "Tipp-042_x" gives 42,
            // directory "42" and file "Tipp-042_x.qdtp". An id with no digits returns silently. A
            // digit run too large for an int throws and ends up in the error dialog.
            Matcher matcher = Pattern.compile("\\D*(\\d+).*").matcher(idOrNull);
            if (!matcher.matches()) return;
            final int tourNumber = Integer.parseInt(matcher.group(1));

            File numberedDirectory = new File(parentDir, tourNumber + "");
            TippExport.perThread.mainOrLocal().writeTippFiles(new File(numberedDirectory, idOrNull + ".qdtp"), tourNumber + "", currentTour,
                    prog -> {});
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        } finally {
            hourglassReset.done();
        }
    }
    /**
     * Renders the day as PDF on a background thread and opens it in the PDF viewer when writing
     * succeeds.
     */
    public static void dayExportPDF(Tour currentTour, int iDay, MapPanel mappanel, JFrame mainwnd) {
        final Day day = currentTour.getDay(iDay);
        if (!checkPreconditions(currentTour, mappanel, day)) return;
        String fileNameSuggestion = currentTour.exportNameSuggestion();
        final String filename = selectFileName(fileNameSuggestion, ".pdf", "PDF-Dateien (*.pdf)", mappanel);
        if (filename != null) {
            new Thread(() -> {
                final GMMImagePrinter.NotificationDialogTileLoadEnforcer enforcer = new GMMImagePrinter.NotificationDialogTileLoadEnforcer();
                try {
                    PdfExport.perThread.mainOrLocal().saveToPDF(new File(filename), day, enforcer, false, false);
                    TourenplanerApp.startPdfViewer(filename);
                } catch (Exception e) {
                    e.printStackTrace();
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    });
                } finally {
                    // Runs whether saving failed or not, and reports any map tiles the enforcer
                    // recorded as failed to load.
                    enforcer.showNotificationIfSomeFailed(mainwnd);
                }
            }, "dayExportPDF").start();
        }
    }

    /**
     * Same flow as tourExportTCX, but the GPX writer receives only the day, not the whole tour.
     */
    public static void dayExportGPX(Tour currentTour, int iDay, MapPanel mappanel, JFrame mainwnd) {
        final Day day = currentTour.getDay(iDay);
        if (checkPreconditions(currentTour, mappanel, day)) {
            String tourname = currentTour.exportNameSuggestion();
            double speed = calculateSpeed(currentTour.getDay(iDay));
            UserSettings.getInstance().key_GPS_EXPORT_SPEED.set((long)(speed + 0.5));
            final GPSExportDialog exportdialog = showExportDialog(TPStrings.get("TITLE_EXPORT_AS_x", "GPX"), true, tourname, day, mainwnd);
            if (!exportdialog.isCancelled) {
                tourname = Nullsafe.firstNonempty(exportdialog.txtBezeichnung.getText(), tourname);
                String filename = selectFileName(tourname, ".gpx", "MENU_TOUR_EXPORT_GPX", mappanel);
                if (filename != null) {
                    try {
                        speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get();
                        GPXTool.perThread.mainOrLocal().writeTourGPX(day, new File(filename), getMaxPointCount(), speed, exportdialog.cal, tourname);
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    }
                }
            }
        }
    }

    /**
     * The day's title is preferred as the description, and the tour name is used if the title is
     * not valid. Because the dialog is modal, setVisible returns only after it closes. Callers
     * then read isCancelled, txtBezeichnung and cal from it.
     */
    private static GPSExportDialog showExportDialog(String titleText, boolean showReduce, String tourname, Day day, JFrame mainwnd) {
        String tourDescription = OtherUtils.isValid(day.getTitle()) ? day.getTitle() : tourname;
        final GPSExportDialog exportdialog = new GPSExportDialog(mainwnd, tourDescription, true, showReduce);
        exportdialog.setTitle(titleText);
        exportdialog.setResizable(false);
        exportdialog.setModal(true);
        exportdialog.pack();
        exportdialog.setVisible(true);
        return exportdialog;
    }
    /**
     * Each run of characters other than letters, digits, underscore and hyphen becomes one
     * underscore. For example, "Tour: Elbe / Tag 2" gives "Tour_Elbe_Tag_2".
     */
    public static String filenamify(String fileNameTemplate) {
        return fileNameTemplate.replaceAll("[^\\w-]+", "_");
    }

    /**
     * Every format starts in the last GPX export folder and updates it. The result is the absolute
     * path, or null if the dialog is cancelled. The callback returns true to accept a choice and
     * false to keep the dialog open.
     */
    private static String selectFileName(String fileNameTemplate, String extension, String key, MapPanel mappanel) {
        final String filename = filenamify(fileNameTemplate);
        Optional<File> selection = QFileDialog.fileWriteDialog(
            new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get()), filename + extension, TPStrings.get(key), ImmutableList.of(extension.replaceAll("^\\.", "")),
            (file, overwriteAlreadyChecked) -> {
                // The folder is remembered even if the chosen file is then refused.
                UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
                String fname = file.getName();
                int idxExtension = fname.lastIndexOf('.');
                // The extension is appended when the last dot lies more than five characters
                // before the end. "track.gpx" (dot at 5, length 9) is kept, while "my.trip.x12345"
                // gains the extension. A dotless name of four characters or fewer, such as "abcd"
                // (-1 < -1 is false), is left unchanged.
                if (idxExtension < fname.length()-5) {
                    //make sure extension present
                    fname = fname + extension;
                    //noinspection AssignmentToMethodParameter //the overwrite check uses the updated name
                    file = new File(file.getParent(), fname);
                }
                // Confirmation is asked only when the file exists and its name differs from the
                // sanitized suggestion. Every other non-directory choice is accepted without
                // asking.
                if (!overwriteAlreadyChecked && file.exists() && !fname.equals(filename)) {
                    Integer rc = QDSwing.determineOnAwtThread(() -> JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null) );
                    // Option index 0 is yes. A null result, from a closed dialog, counts as no.
                    if (rc != null && 0 == rc) {
                        return true;
                    }
                } else {
                    if (!file.isDirectory()) {
                        return true;
                    }
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                }
                return false;
        });
        return selection.map(File::getAbsolutePath).orElseGet(() -> null);
    }


    /**
     * estimateDuration is treated as milliseconds. 50 km in 10,800,000 ms gives 50 / 10,800,000 ×
     * 3,600,000 ≈ 16.7 km/h. Results are capped at 40. A zero duration gives infinity, which the
     * cap turns into 40.
     */
    private static double calculateSpeed(Day day) {
        // Each setting is a string array, and only its first element is used.
        SpeedCalculator calculator = new SpeedCalculator(
            UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_V0, 0),
            UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_CLIMB, 0),
            UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_VMAX, 0)
        );
        Pathlike path = day.getTotalPath();
        int duration = calculator.estimateDuration(path, day.getStartLandmark());
        double length = path.lengthInKmPrecise();
        double speed = length / duration * 3_600_000;
        return Math.min(speed, 40);
    }

    /**
     * Returns the waypoint limit, or -1 for none. A stored count of 500 gives 500. A count of 5,
     * or reduction turned off, gives -1. The stored long is narrowed to an int.
     */
    private static int getMaxPointCount() {
        int count = -1;
        if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
            count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
            if (count < 10) count = -1;
        }
        return count;
    }
}
