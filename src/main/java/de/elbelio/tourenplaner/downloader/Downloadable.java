/*
 * Tracks one remote resource backed by four files: the finished data with its sidecar metadata,
 * and a temp data file with a temp sidecar used while downloading. loadIfYoungerThan starts a
 * transfer through the folder's DownloadFactory. An anonymous InternalCallback judges the response
 * headers to decide whether to keep reading, then on result writes the temp sidecar and renames
 * the temp pair over the main pair. The running field is set when a download starts and cleared
 * when its result arrives, and FolderConfiguration.isLoading reads it. getRemoteTimestamp makes a
 * header-only request to report remote metadata.
 */
package de.elbelio.tourenplaner.downloader;

import de.elbelio.tourenplaner.downloader.RunningDownload.ClientCallback;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.NumberFormats;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class Downloadable implements DownloadableInfo {
	final File dataMain;
	final File dataDl;
	final File metaMain;
	final File metaDl;
	final String canonicalPath;
	final int hash;
	public final String key;
	final FolderConfiguration folderConfiguration;
	Sidecar sidecarStateMain = new Sidecar();
	RunningDownload running;
	boolean done;

	/**
	 * Returns the main sidecar only while the main data file is a regular file.
	 */
	public Sidecar getFinishedMeta() {
		return this.getFinished()==null ? null : this.sidecarStateMain;
	}

	Downloadable(File folder, String key, FolderConfiguration folderConfiguration) throws IOException {
		// With the default prefix and suffix and identity mapping, key "a.map" gives a.map,
		// a.map.meta, temp.a.map and temp.a.map.meta in the same directory.
		File canonicalFile = new File(folder, folderConfiguration.filenameMapping.keyToFilename(key)).getCanonicalFile();
		this.key = key;
		this.folderConfiguration = folderConfiguration;
		this.canonicalPath = canonicalFile.getCanonicalPath();
		this.dataMain = new File(canonicalFile.getParent(), canonicalFile.getName());
		this.metaDl  = new File(canonicalFile.getParent(), folderConfiguration.tempPrefix() + canonicalFile.getName() + folderConfiguration.metaSuffix());
		this.dataDl = new File(canonicalFile.getParent(), folderConfiguration.tempPrefix() + canonicalFile.getName());
		this.metaMain =  new File(canonicalFile.getParent(), canonicalFile.getName() + folderConfiguration.metaSuffix());
		sidecarStateMain.readIfExists(metaMain);
		// Hash and equality both use the canonical path, so two keys that map to the same file are
		// equal.
		this.hash = canonicalPath.hashCode();
		// Set from whether the main file existed when this object was built, and
		// FolderConfiguration.get uses it to decide whether to reuse the entry.
		done = dataMain.exists();
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Downloadable) {
			return this.canonicalPath.equals(((Downloadable) obj).canonicalPath);
		} else {
			return false;
		}
	}

	boolean isDone() {
		return done;
	}

	static final Pattern longCandidate = Pattern.compile("-?\\d{1,19}");

	/**
	 * Starts a download, resuming a partial temp download if it has an etag.
	 * The data is discarded when the remote state matches the existing download
	 * or is older than {@code latestTimestampToIgnore}.
	 * @return the created download
	 */
	public RunningDownload loadIfYoungerThan(long latestTimestampToIgnore, RunningDownload.ClientCallback initialClientCallback) {
		final Sidecar existingDl = getSidecarIfData(dataDl, metaDl);
		final Sidecar existingMain = getSidecarIfData(dataMain, metaMain);
		FolderConfiguration.UrlAndHeaders urlAndHeaders = folderConfiguration.remoteConfiguration.getUrl(key);
		Map<String, String> headers = urlAndHeaders.getHeaders();
		final String rangeEtag;
		final int rangeOffset;
		// A resume happens only when the temp data is non-empty, its sidecar exists and it holds
		// an etag; the offset is the number of bytes already on disk.
		if (existingDl != null && Nullsafe.hasText(existingDl.etag)) {
			rangeEtag = existingDl.etag;
			rangeOffset = (int) dataDl.length();
		} else {
			rangeEtag = null;
			rangeOffset = 0;
		}
		// The field initializer creates the download with this callback object, and the created
		// download, not the callback, is what gets returned.
		AbstractRunningDownload selfRunning = new DownloadFactory.InternalCallback() {
			final AbstractRunningDownload createdRunning = folderConfiguration.downloadFactory.createDownload(urlAndHeaders.getUrl(), headers, dataDl,
					this, initialClientCallback, rangeEtag, rangeOffset);
			final Sidecar newSidecar = new Sidecar();

			{
				// Request time in epoch seconds.
				newSidecar.requested = System.currentTimeMillis() / 1000L;
			}

			@Override
			public boolean onHeaders(int httpStatus, Iterable<Map.Entry<String, String>> headers) {
				// The offset applies only to a 206 reply, so the partial Content-Length becomes
				// the full size.
				headersIntoSidecar(offsetIfContinue(httpStatus), headers, newSidecar);
				// When a finished download exists, a matching etag means the remote data is
				// unchanged and the body is not read.
				if (existingMain != null) {
					if (Objects.equals(newSidecar.etag, existingMain.etag)) {
						if (metaDl.isFile()) {
							//old download has been aborted but remote state didn't change
							Sidecar oldSidecar = Sidecar.createFrom(metaDl);
							// A temp sidecar left by an aborted attempt under another etag is
							// replaced by one explaining that the main file is still current.
							if (!Objects.equals(newSidecar.etag, oldSidecar.etag)) {
								newSidecar.comment.append("previous downloaded " + dataDl.length() + " bytes with etag ").append(oldSidecar.etag).append(" but server currently reports the same as the existing completed download");
								if (dataDl.exists()) {
									dataDl.delete();
								}
								newSidecar.write(metaDl);
								return false;
							}
						}
						if (metaDl.exists()) {
							metaDl.delete();
						}
						if (dataDl.exists()) {
							dataDl.delete();
						}
						return false;
					} else {
						// When the main sidecar has no etag, equal size and Last-Modified count as
						// unchanged.
						if (!Nullsafe.hasText(existingMain.etag) && Objects.equals(newSidecar.size, existingMain.size) && Objects.equals(newSidecar.timestamp, existingMain.timestamp)) {
							newSidecar.comment.append("no etag but size and date match with existing download");
							if (dataDl.exists()) {
								dataDl.delete();
							}
							newSidecar.write(metaDl);
							return false;
						}
					}
				}
				// Long.MIN_VALUE turns the age check off; for example, with a limit of 2000 a
				// remote timestamp of 1000 drops the response and the temp files.
				if (latestTimestampToIgnore > Long.MIN_VALUE && newSidecar.timestamp < latestTimestampToIgnore) {
					//remote data is older than the timestamp to ignore
					if (dataDl.exists()) {
						dataDl.delete();
					}
					if (metaDl.exists()) {
						metaDl.delete();
					}
					return false;
				}
				// A resume was asked for but the reply is not partial, so the old temp pieces are
				// removed and reading continues.
				if (rangeEtag != null && httpStatus != 206) {
					//range response failed
					if (dataDl.exists()) {
						dataDl.delete();
					}
					if (metaDl.exists()) {
						metaDl.delete();
					}
				}
				return true;
			}

			private int offsetIfContinue(int httpStatus) {
				return httpStatus == 206 ? rangeOffset : 0;
			}

			@Override
			public void result(int responseCode, int bytes, Exception failure) {
				// Cleared first, so isLoading no longer counts this entry while the callbacks run.
				running = null;
				boolean promoted = false;
				// With this code and no failure, the sidecar is kept in the temp meta and clients
				// are told nothing was promoted.
				if (responseCode == 106 && failure==null) {
					newSidecar.write(metaDl);
					for (ClientCallback cbs : createdRunning.activeClientCallbacks) {
						cbs.onResult(bytes, false, null);
					}
				} else {
					if (failure == null && bytes >=0) {
						newSidecar.finished = System.currentTimeMillis() / 1000L;
						if (newSidecar.size < 0) {
							// For example, after resuming at 1000 bytes, a 206 reply of 500 bytes
							// records a size of 1500.
							newSidecar.size = bytes + (responseCode == 206 ? rangeOffset : 0);
						}
						newSidecar.write(metaDl);
						// The main sidecar is replaced only after the files were renamed into
						// place.
						promoted = promoteDl();
						if (promoted) {
							sidecarStateMain = newSidecar;
							for (ClientCallback cbs : createdRunning.activeClientCallbacks) {
								cbs.onResult(bytes, promoted, null);
							}
							return; //success!
						}
					}
					// A negative byte count reports success when there is no failure; any other
					// exception is wrapped as an IOException.
					if (bytes < 0) {
						for (ClientCallback cbs : createdRunning.activeClientCallbacks) {
							cbs.onResult(bytes, failure==null, failure==null?null : (failure instanceof IOException) ? (IOException) failure : new IOException("wrapped", failure));
						}
						return;
					}
					if (failure != null) {
						newSidecar.failure = failure.toString();
					} else if (!promoted) {
						newSidecar.failure = "failed to delete or update";
					} else {
						newSidecar.comment.append("download aborted (e.g. existing file still current, delete to force download)");
					}
					if (metaDl.exists()) {
						metaDl.delete();
					}
					// When a main file exists, the failure record goes to the temp meta so the
					// finished sidecar stays intact; otherwise it goes to the main meta.
					if (metaMain.exists() || dataMain.exists()) {
						newSidecar.write(metaDl);
					} else {
						newSidecar.write(metaMain);
					}
					IOException asIOE;
					if (failure instanceof IOException) {
						asIOE = (IOException) failure;
					} else {
						asIOE = failure == null ? null : new IOException(failure);
					}
					for (ClientCallback cbs : createdRunning.activeClientCallbacks) {
						cbs.onResult(bytes, false, asIOE);
					}
				}
			}

			@Override
			public void progress(RunningDownload loading, double progress, int loadedBytes, int expectedBytes) {
				for (ClientCallback cbs : createdRunning.activeClientCallbacks) {
					cbs.onProgress(progress, loadedBytes, expectedBytes);
				}
			}
		}.createdRunning;
		running = selfRunning;
		return selfRunning;
	}

	/**
	 * Deletes the main meta and data, then renames the temp data before the temp meta. It returns
	 * false at the first failed step, and the steps already done are not undone.
	 */
	private boolean promoteDl() {
		if (metaMain.exists()) {
			if (!metaMain.delete()) {
				return false;
			}
		}
		if (dataMain.exists()) {
			if (!dataMain.delete()) {
				return false;
			}
		}
		if (!dataDl.renameTo(dataMain)) {
			return false;
		}
		if (!metaDl.renameTo(metaMain)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null unless both files exist and the data is non-empty, so an empty temp file never
	 * triggers a resume.
	 */
	private static Sidecar getSidecarIfData(File dl, File dlSidecar) {
		Sidecar existingDl = null;
		if (dlSidecar.exists() && dl.exists() && dl.length()>0) { //todo check meta file content
			existingDl = Sidecar.createFrom(dlSidecar);
		}
		return existingDl;
	}

	/**
	 *
	 * @return the current file at the base path or {@code null}
	 */
	public File getFinished()  {
		File mf = this.dataMain;
		return mf == null || !mf.isFile() ? null: mf;
	}

	public long getDataTimestamp() {
		return sidecarStateMain.timestamp;
	}

	public void tryUpdateFinishedTemp() {
		// Promotes only a temp pair whose sidecar has no failure and a finished time, which the
		// success path of result sets.
		Sidecar finishedDl = getSidecarIfData(dataDl, metaDl);
		if (finishedDl!=null) {
			if (finishedDl.failure == null && finishedDl.finished > 0) {
				promoteDl();
			}
		}
	}

	/**
	 * Asynchronously requests the headers and informs the callback with the parsed metadata
	 * or an error for a status other than 200.
	 */
	public DownloadableInfo.LastModifiedCallback.Cancellable getRemoteTimestamp(LastModifiedCallback cb) {
		FolderConfiguration.UrlAndHeaders urlAndHeaders = folderConfiguration.remoteConfiguration.getUrl(key);
		DownloadFactory.InternalCallback whenDone = new DownloadFactory.InternalCallback() {
			// Holds the callback weakly, so once the caller's callback is collected the headers
			// are ignored.
			final WeakReference<LastModifiedCallback> wcb = new WeakReference<>(cb);
			@Override
			public boolean onHeaders(int httpStatus, Iterable<Map.Entry<String, String>> headers) {
				LastModifiedCallback lastModifiedCallback = wcb.get();
				if (lastModifiedCallback != null) {
					if (httpStatus != 200) {
						lastModifiedCallback.onMetadata(null, new IOException("http status " + httpStatus));
					} else {
						Sidecar res = new Sidecar();
						headersIntoSidecar(0, headers, res);
						lastModifiedCallback.onMetadata(res, null);;
					}
				}
				// Returning false stops the body from being read, because only the headers are
				// needed.
				return false;
			}

			@Override
			public void result(int responseCode, int bytes, Exception failure) {
			}

			@Override
			public void progress(RunningDownload loading, double progress, int loadedBytes, int expectedBytes) {

			}
		};
		// There is no target file, no client callback and no range, so this is a plain header
		// request.
		RunningDownload lastModifiedReq = folderConfiguration.downloadFactory.createDownload(urlAndHeaders.getUrl(), urlAndHeaders.getHeaders(), null, whenDone, null, null, 0);
		return  () -> lastModifiedReq.cancel(true);
	}
	/**
	 * Keys are lowercased, so header names match regardless of case. Each field is filled only
	 * from the first usable header. Example: a Content-Length of 500 with offset 1000 gives a size
	 * of 1500, and an unparsable value appends a note to the comment.
	 */
	private static void headersIntoSidecar(int offset, Iterable<Map.Entry<String, String>> headers, Sidecar newSidecar) {
		for (Map.Entry<String,String> entry : headers) {
			String key = entry.getKey().toLowerCase();
			String value = entry.getValue();
			if (!Nullsafe.hasText(newSidecar.etag) &&  "etag".equals(key)) {
				newSidecar.etag = value;
			} else if (newSidecar.size<=0  &&  "content-length".equals(key)) {
				int lval = NumberFormats.parseInt(value, -1);
				if (lval>0) {
					newSidecar.size = lval+offset;
				} else {
					newSidecar.comment.append("(failed to parse ").append(key).append(":'").append(value).append("')");
				}
			} else if (newSidecar.timestamp<=0 && "last-modified".equals(key)) {
				long lval = NumberFormats.parseTimestamp(value, -1L);
				if (lval>0) {
					newSidecar.timestamp = lval;
				} else {
					newSidecar.comment.append("(failed to parse ").append(key).append(":'").append(value).append("')");
				}
			}
		}
	}

}
