/*
 * Builds profile tasks from .qdtp files in the profilegen.qdtproot directory and splits them into
 * new tasks and a bounded batch of refresh tasks. The anfahrt table serves as a journal: a task is
 * new when any of its output files is missing or its id has no row. The refresh batch takes the
 * least recently updated rows first, up to updateFraction of all tasks. The constructor copies
 * image sizes from properties into ProfileGenerationTask's static fields before any task runs.
 * Task selection happens only while a JDBC connection is available.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class ProfileGenerator extends Generator {

  public ProfileGenerator(final long timeLimit, final double updateFraction, final Generation generation) {
    super(timeLimit, updateFraction, generation);
    // These are static fields, so the configured sizes apply to every ProfileGenerationTask.
    // Properties that are absent keep the current defaults.
    ProfileGenerationTask.profile_width = getIntValueFromProperties("profilegen.profile_width", ProfileGenerationTask.profile_width);
    ProfileGenerationTask.profile_height = getIntValueFromProperties("profilegen.profile_height", ProfileGenerationTask.profile_height);
    ProfileGenerationTask.profile_width_600 = getIntValueFromProperties("profilegen.profile_width_600", ProfileGenerationTask.profile_width_600);
    ProfileGenerationTask.profile_height_600 = getIntValueFromProperties("profilegen.profile_height_600", ProfileGenerationTask.profile_height_600);
    ProfileGenerationTask.profile_width_150 = getIntValueFromProperties("profilegen.profile_width_150", ProfileGenerationTask.profile_width_150);
    ProfileGenerationTask.profile_height_150 = getIntValueFromProperties("profilegen.profile_height_150", ProfileGenerationTask.profile_height_150);
  }

  @Override
  protected void getGenerationTasks() {
    // ---- select all ProfileGenerationTasks whose files are missing or which are not in DB ----
    if (generation.getJDBCConnection() != null) {
      final HashSet<Integer> allProfilesInDB = new HashSet<>();
      final HashMap<Integer, GenerationTask> allProfileGenerationTasks = new HashMap<>();
      final HashSet<Integer> newProfiles = new HashSet<>();
      final List<Integer> journalProfilesInDB = new ArrayList<>();
      try {
        final Statement stmt = generation.getJDBCConnection().createStatement();
        // Ascending lastupdate puts the least recently refreshed profiles at the front of the
        // journal list.
        final ResultSet rset = stmt.executeQuery("SELECT anfahrt_id FROM anfahrt order by lastupdate asc");
        while (rset.next()) {
          final Integer anfahrtsid = rset.getInt(1);
          allProfilesInDB.add(anfahrtsid);
          // The set gives fast membership tests, and the list keeps the order used to pick refresh
          // tasks.
          journalProfilesInDB.add(anfahrtsid);
        }
        rset.close();
        stmt.close();
      } catch (final Exception e) {
        // If the query fails, the set stays empty, so every task is classed as new.
        e.printStackTrace();
      }

      final String outputDir = getOutputBaseDir();
      newGenerationTasks = new ArrayList<>();
      updateGenerationTasks = new ArrayList<>();
      final List<GenerationTask> alltasks = getAllGenerationTasks();
      for (final GenerationTask task : alltasks) {
        final Integer profileAnfahrtsID = ((ProfileGenerationTask) task).getAnfahrtID();
        // Matched by the second id alone. A task counts as new if any output file is missing or no
        // row carries its id.
        if (!task.targetFileExists(outputDir) || !allProfilesInDB.contains(profileAnfahrtsID)) {
          newGenerationTasks.add(task);
          newProfiles.add(profileAnfahrtsID);
        }
        allProfileGenerationTasks.put(profileAnfahrtsID, task);
      }
      // For example, a fraction of 0.1 with 250 tasks allows 25 refreshes. The cast truncates, so
      // with 5 tasks (0.5) nothing is refreshed.
      final long updateCount = (long) (updateFraction * alltasks.size());
      for (int i = 0; updateGenerationTasks.size() < updateCount && i < journalProfilesInDB.size(); i++) {
        final Integer anfahrtsID = journalProfilesInDB.get(i);
        // Tasks already scheduled as new are not scheduled again as refreshes. Rows whose id has
        // no .qdtp file are skipped.
        if (!newProfiles.contains(anfahrtsID)) {
          final GenerationTask task = allProfileGenerationTasks.get(anfahrtsID);
          if (task != null) {
            updateGenerationTasks.add(task);
          }
        }
      }
      // For example, 250 tasks with 10 new gives 240.
      allTasksCount = alltasks.size() - newGenerationTasks.size();
    }
  }

  @Override
  List<GenerationTask> getAllGenerationTasks() {
    final List<GenerationTask> tasks = new ArrayList<>();
    String sBasedir = generation.getProperty("profilegen.qdtproot");
    sBasedir = CommonUtils.makeSureDirEndsWithSepchar(sBasedir);
    final File fDir = new File(sBasedir);
    final File[] datafiles = fDir.listFiles(f -> {
      if (f.getName().endsWith(".qdtp")) return true;
      return false;
    });
    for (final File datafile : datafiles) {
      final String datafilename = datafile.getName();
      // Splits on "_" and "." and expects four tokens, as in "abc_12_3.qdtp": the first token is
      // ignored, then come the pass id, the second id and the extension.
      final StringTokenizer tok = new StringTokenizer(datafilename, "_.");
      tok.nextToken();
      final String sPassID = tok.nextToken();
      final String sAnfahrtsID = tok.nextToken();
      tok.nextToken();
      try {
        final int iPassID = Integer.parseInt(sPassID);
        final int iAnfahrtsID = Integer.parseInt(sAnfahrtsID);
        final ProfileGenerationTask task = new ProfileGenerationTask(datafile.getAbsoluteFile(), iPassID, iAnfahrtsID);
        // Every task shares the generation's single connection.
        task.setJDBCConnection(generation.getJDBCConnection());
        tasks.add(task);
      } catch (final Exception e) {
        // file name does not carry numeric ids; skip it
      }
    }
    return tasks;
  }

  @Override
  public String getOutputBaseDir() {
    String s = generation.getProperty("profilegen.output");
    // Creates the output directory if needed, then appends a separator so file names can be
    // concatenated directly.
    CommonUtils.makeSureDirExists(s);
    s = CommonUtils.makeSureDirEndsWithSepchar(s);
    return s;
  }

}
