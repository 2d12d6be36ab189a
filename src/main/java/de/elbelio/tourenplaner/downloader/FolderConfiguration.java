/*
 * Holds one download folder's settings (remote URL lookup, download factory, path and
 * key-to-filename mapping) and caches a Downloadable per key. get creates or reuses entries under
 * the instance lock. promoteFinishedTemps scans the folder to register keys and move completed
 * temp downloads into place. isLoading reports whether any cached entry has a download running.
 * Builder assembles an instance, defaulting to the identity filename mapping.
 */
package de.elbelio.tourenplaner.downloader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderConfiguration {
	final FolderConfiguration.RemoteConfiguration       remoteConfiguration;
	final DownloadFactory              downloadFactory;
	final File                     path;
	final FilenameMapping         filenameMapping;

	public FolderConfiguration(RemoteConfiguration remoteConfiguration, DownloadFactory downloadFactory, File path, FilenameMapping filenameMapping) {
		this.remoteConfiguration = remoteConfiguration;
		this.downloadFactory = downloadFactory;
		this.path = path;
		this.filenameMapping = filenameMapping;
	}

	public void createIfNecessary() {
		if (!path.exists()) {
			path.mkdirs();
		}
	}

	public void promoteFinishedTemps() {
		// The optional prefix group is tried first, so "temp.a.map" yields "temp." in group 1 and
		// "a.map" in group 2.
		Matcher fileNameCandidate = Pattern.compile("^((?:\\Q"+tempPrefix()+"\\E)?)(.+)((?:\\Q"+metaSuffix()+"\\E)?)$").matcher("");
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File f : files) {
					if (fileNameCandidate.reset(f.getName()).matches()  &&  f.isFile()) {
						// Meta files are skipped; only data files, whether temp or main, yield a
						// key.
						if (!f.getName().endsWith(metaSuffix())) {
							try {
								// A mapping that cannot reverse the name returns null, and that
								// file is ignored.
								String key = filenameMapping.filenameToKey(fileNameCandidate.group(2));
								if (key != null) {
									get(key);
								}
							} catch (IOException e) {
								// A failure on one file is printed and the scan goes on with the
								// rest.
								e.printStackTrace();
							}
						}
					}
				}
				// Runs after registration, so every cached entry, including ones from earlier get
				// calls, gets a chance to be promoted.
				for (Downloadable downloadable : known.values()) {
					downloadable.tryUpdateFinishedTemp();
				}
			}
		}
	}

	// default
	public String tempPrefix() {
		// Downloadable and promoteFinishedTemps both build names from this prefix and the suffix
		// below, so overriding them changes which existing files are recognised.
		return "temp.";
	}
	public String metaSuffix() {
		return ".meta";
	}

	public boolean isLoading() {
		for (Downloadable downloadable : known.values()) {
			if (downloadable.running!=null) {
				return true;
			}
		}
		return false;
	}

	public File getPath() {
		return path;
	}

	public static abstract class UrlAndHeaders {
		public final String key;

		public UrlAndHeaders(String key) {
			this.key = key;
		}


		public abstract String getUrl();

		/**
		 * Returns null by default; AbstractRunningDownload passes the headers through Nullsafe.map
		 * before copying them.
		 */
		Map<String, String> getHeaders() {
			return null;
		}
	}

	/**
	 * Defines how the temmporary and main download file names
	 * are determined from the application downloadname.
	 *
	 */
	public static interface FilenameMapping {
		FilenameMapping identity = new FilenameMapping() {

			public String keyToFilename(String url) {
				return url;
			}

			public String filenameToKey(String filename) {
				return filename;
			}
		};

		String keyToFilename(String url);

		/**
		 * @return {@code null} if not reversable
		 */
		String filenameToKey(String filename);

		/**
		 * With suffix ".zip", key "x" maps to "x.zip", "x.zip" maps back to "x", and "y.txt" gives
		 * null.
		 */
		public static FilenameMapping suffix(String suff) {
			return new FilenameMapping() {
				@Override
				public String keyToFilename(String url) {
					return url + suff;
				}
				@Override
				public String filenameToKey(String filename) {
					return filename.endsWith(suff) ? filename.substring(0, filename.length() - suff.length()) : null;
				}
			};
		}
	}



	public static class Builder {
		private File path;
		private DownloadFactory          downloadFactory;
		private FolderConfiguration.RemoteConfiguration           keyFunc;
		/**
		 * Every other field stays null unless its setter is called before build.
		 */
		private FilenameMapping     filenameMapping = FilenameMapping.identity;

		public <U extends FolderConfiguration.UrlAndHeaders, D extends RunningDownload> FolderConfiguration build() {
			return new FolderConfiguration(keyFunc, downloadFactory, path, filenameMapping);
		}

		public Builder setPath(File path) {
			this.path = path;
			return this;
		}

		public Builder setDownloadFactory(DownloadFactory downloadFactory) {
			this.downloadFactory = downloadFactory;
			return this;
		}

		public Builder setFilenameMapping(FilenameMapping filenameMapping) {
			this.filenameMapping = filenameMapping;
			return this;
		}

		public Builder setKeyFunc(FolderConfiguration.RemoteConfiguration keyFunc) {
			this.keyFunc = keyFunc;
			return this;
		}
	}

	/**
	 * Keyed by the name given to get, in insertion order, which allKnown and the promotion pass
	 * follow.
	 */
	private final Map<String, Downloadable> known = new LinkedHashMap<>();
	private final Multimap<Downloadable, String> knownReverse = ArrayListMultimap.create();
	private final LinkedHashSet<Downloadable> failed = new LinkedHashSet<>();

	public ImmutableList<Downloadable> allKnown() {
		return ImmutableList.copyOf(known.values());
	}

	/**
	 * A cached entry is reused only when its main file existed or a download is running. Otherwise
	 * a fresh Downloadable is built, which rereads the files, and it replaces the cached one.
	 */
	public Downloadable get(String name) throws IOException {
		synchronized (this) {
			Downloadable downloadable = known.get(name);
			if (downloadable !=null) {
				if (downloadable.isDone() || downloadable.running != null) {
					return downloadable;
				}
			}
			downloadable = new Downloadable(path, name, this);
			known.put(name, downloadable);
			knownReverse.put(downloadable, name);
			if (downloadable.isDone()) {
				return downloadable;
			} else {
				return downloadable;
			}
		}
	}

	public interface RemoteConfiguration {
		UrlAndHeaders getUrl(String key);
	}


}
