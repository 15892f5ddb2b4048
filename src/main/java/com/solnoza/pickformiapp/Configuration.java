/*
 * Picks a ConfigSettings preset by matching the build type string against four names, optionally
 * replaces its scheme, host, port and path with those parsed from a settable middle-tier URL, and
 * builds base URLs from the result. Each helper calls vals() again, so a change to the middle-tier
 * URL shows up in every later call.
 */
package com.solnoza.pickformiapp;

import java.net.URI;
import java.net.URISyntaxException;

public class Configuration {
	
	static final String BC_RELEASE =  "release";
	static final String BC_DEBUG  =  "debug"; // testing non-local server
	static final String BC_DEBUG_PROXY  =  "debugProxy"; // testing non-local server proxied
	static final String BC_DEBUG_LOCAL  =  "debugLocal";

	/**
	 * Empty means no override; a non-empty value is parsed again on every vals() call.
	 */
	protected static String mMiddleTierURL = "";

	public static void setMiddleTierURL(String url){
		mMiddleTierURL = url;
	}

	public static final ConfigSettings vals() {
		final String bc = current();
		ConfigSettings ret;
		
		switch (bc) {
			case BC_RELEASE:
				ret =
						new ConfigSettings("https",
								"app-server.example",
								"",
								"https://logs.example",
								20000, 	// msec
								"/production/",
								true);
				break;
			case BC_DEBUG:
				ret =
						new ConfigSettings("https",
								"app-server.example",
								"",
								"https://logs.example",
								20000, 	// msec
								"/test/",
								true);
				break;
			case BC_DEBUG_PROXY:
				ret =
						new ConfigSettings("https",
								"app-server.example",
								"",
								"https://logs.example",
								20000, 	// msec
								"/dbg-ll/",
								true);
				break;
			case BC_DEBUG_LOCAL:
				ret =
						new ConfigSettings("http",
								"192.168.0.185",
								":8080",
								"https://logs.example",
								20000, 	// msec
								"/test/",
								true);
				break;
			default:
				ret = null;
		}

		// An unknown build type gets empty strings, a zero interval and the bundle flag off
		// instead of null, so callers can always read the fields.
		if (ret == null)
			return  new ConfigSettings(
					"",
					"",
					"",
					"",
					0, 	// msec
					"",
					false);

		// a middle-tier url, when set, overrides scheme, host, port and path
		if (!mMiddleTierURL.isEmpty()) {
			try {
				URI uri  = new URI(mMiddleTierURL);
				// getPort() is -1 when the URL has no port, which gives an empty suffix; a URL
				// with port 9000 gives ":9000", the same form the presets use.
				int port = uri.getPort();

				ret = new ConfigSettings(uri.getScheme(), uri.getHost(), 
						(port>=0 ? (":" + Integer.toString(port)) : ""),
						ret.LOG_BUCKET, ret.LOG_FREQUENCY_MSEC, uri.getPath(), ret.USE_MONOLITHIC_BUNDLE);
			} catch (URISyntaxException e) {
				// Return the default.
			}
		}
		return ret;
	}

	public static String urlNoPortNoPath() {
		return vals().PROTOCOL + "://" + vals().HOST_NAME;
	}
	public static String endpoint() { return vals().SUB_PATH; }

	public static String urlNoPort() {
		return urlNoPortNoPath() + endpoint();
	}
	public static String url() {return urlNoPortNoPath() + vals().PORT + endpoint();}
	public static String current() { return BuildConfig.BUILD_TYPE; }
}
