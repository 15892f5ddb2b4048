package com.solnoza.pickformiapp;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Maps page URLs to files under mCacheRoot, downloading a file on first request and serving it
 * afterwards.
 */
public class CacheLoader {

	private final String mCacheRoot;
	private final String mBaseURL;
	private final String mBaseURLNoPort;
	private final String mEndpoint;

	CacheLoader(String cacheRoot, String baseURL, String baseURLNoPort, String endpoint) {
		/*
			constructor: initialize the object with params passed from caller
		 */

		mCacheRoot = cacheRoot;
		mBaseURL = baseURL;
		mBaseURLNoPort = baseURLNoPort;
		mEndpoint = endpoint;
	}

	/**
	 * Returns a handle whose path is null when the url matches no known prefix or resolves outside
	 * the cache root.
	 */
	protected CacheHandle handleFor(String url) {
		/*
			util to extract the parts of the url by sorting the given url into one of the following buckets
				(i) base-url with port: <protocol>:<host>:<port>/<endpoint>/<path>
				(ii) base-url no-port: <protocol>:<host>/<endpoint>/<path>
				(iii) and, /<path>
			then reassemble the url with the endpoint incorporated correctly
		 */

		String filepath = "";
		String adjustedURL = "";

		if (url.startsWith("/")) {
			/*
				e.g. 	/img/<img-filename>
						/<web-page>.html
			 */

			filepath = url.substring(1);
		}
		else if (url.startsWith(mBaseURL)) {
			/*
				base-url with port: <protocol>:<host>:<port>/<endpoint>/<path>
			 */

			filepath = url.substring(mBaseURL.length());
			// Example: base "B/" and endpoint "/production/" with url "B/a.html" give the download
			// url "B//production/a.html", which is cleaned up below.
			adjustedURL = mBaseURL + mEndpoint + filepath;
		}
		else if (url.startsWith(mBaseURLNoPort)) {
		/*
			base-url no-port: <protocol>:<host>/<endpoint>/<path>
		 */

			filepath = url.substring(mBaseURLNoPort.length());
			adjustedURL = mBaseURLNoPort + mEndpoint + filepath;
		}
		else {
			/*
				other protocol-schemas are not supported
			 */
		}

		if ((filepath.length() == 0) || (adjustedURL.length() == 0))
			return new CacheHandle(null, adjustedURL);

		/*
			import the endpoint -- construct a fully qualified url
		 */

		/*
			(i)	collapse repeated "/" into one
			(ii)	fix http:/ or https:/ url entries
		 */

		adjustedURL = adjustedURL.replaceAll("[/]+", "/").replaceAll(":/", "://");

		/*
			get rid of the trailing "/bs-tpls.html" pattern
		 */

		adjustedURL = adjustedURL.replaceAll("/bs-tpls.html$", "");

		/*
			get the full path and return it to the caller
		 */

		Path absPath = Paths.get(mCacheRoot, filepath);
		Path rootPath = Paths.get(mCacheRoot).toAbsolutePath().normalize();
		// Both sides are normalized so that a filepath like "../x" resolves outside the root and
		// is refused.
		if (!absPath.toAbsolutePath().normalize().startsWith(rootPath))
			return new CacheHandle(null, adjustedURL);
		return new CacheHandle(absPath, adjustedURL);
	}

	/**
	 * Returns true when the file was already cached or was just downloaded, and false on a bad
	 * path or any I/O failure.
	 */
	public boolean ensure(String url){
		/*
			predicate to check if the cache contains the resource
		 */

		CacheHandle ch = handleFor(url);

		/*
			safety check 1 -- path works
		 */

		if (ch.mAbsPath == null) return false;

		/*
		   check to see if file exists
	     */

		try {
			// Files are fetched only when missing; an existing copy is never refreshed.
			if (!Files.exists(ch.mAbsPath)) {
				/*
					download the http body and store the bytes
				 */

				download(ch.mDownloadURL, ch.mAbsPath.toString());
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public WebResourceResponse read(String url) {
		/*
		   read a page from cache and return it to the caller
		 */

		CacheHandle ch = handleFor(url);

		/*
			safety check 1 -- path works
		 */

		if (ch.mAbsPath == null) return null;

		/*
			safety check 2 -- file is there
		 */

		if (!Files.exists(ch.mAbsPath)) return new WebResourceResponse("text/html", null, null);

		/*
			file is present; stream it to the caller
		 */

		/*
			mime-type is file extension driven
			alternatively, could hard-code to text/html
		 */

		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		String mime = ((null != ext) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : "text/html");
		if (null == mime) mime = "text/html";

		/*
			stream the file contents out
		 */

		try {
			InputStream is = Files.newInputStream(ch.mAbsPath);
			return new WebResourceResponse(mime, "utf-8", is);

		} catch (IOException e) {
			return new WebResourceResponse("text/html", null, null);
		}
	}

	public boolean clear() {

		try {
			return deleteDirectory(mCacheRoot);
		} catch (IOException e) {
		}
		// Reached when the walk throws, for example when the cache root does not exist.
		return false;
	}

	/**
	 * Returns the number of bytes written; throws if the target already exists. A failed download
	 * leaves no file behind.
	 */
	private static long download(String url, String filepath) throws IOException {
		/*
		   download bytes from url
		 */

		URI uri= URI.create(url);
		URLConnection conn = uri.toURL().openConnection();
		conn.setRequestProperty("user-is-bundled", "bundled");
		conn.connect();

		try (InputStream in = conn.getInputStream()) {
			// Parent directories must exist before the copy can create the file.
			Files.createDirectories(Paths.get(filepath).getParent());
			return Files.copy(in, Paths.get(filepath));
		} catch (FileAlreadyExistsException e) {
			throw e;
		} catch (IOException e) {
			Files.deleteIfExists(Paths.get(filepath));
			throw e;
		}
	}

	private static boolean deleteDirectory(String dirPath) throws IOException {
		/*
		   clear everything under cacheRoot directory
		 */

		try (Stream<Path> paths = Files.walk(Paths.get(dirPath))) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// File.delete results are not checked; true only means the walk finished.
		return true;
	}

	///////////////////////////////////////////////////////
	// INNER CLASS: Cache Handle
	///////////////////////////////////////////////////////

	class CacheHandle{
		public Path 	mAbsPath;
		public String mDownloadURL;

		CacheHandle(Path absPath, String downloadURL) {
			mAbsPath = absPath;
			mDownloadURL = downloadURL;
		}
	}
}
