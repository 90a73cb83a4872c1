/*
 * Performs the app's web-service calls for videos, packages, comments, ratings, purchases,
 * countries and provinces, and turns the JSON replies into entity objects. Each request method
 * builds a URL from a Urls template, sometimes adding query parameters through Urls.Builder,
 * creates a Connection, attaches the user's credentials, opens it and branches on the status code.
 * On the success status the body goes through a JsonReader into one of the private read helpers;
 * any other status has its body parsed by WsUtils.readError, gets the status attached and is
 * thrown as a WsException. The POST methods write a JSON body through the write helpers before
 * reading the status. The class keeps no fields, and every request method closes its connection in
 * a finally block.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.VideoPackage;
import com.torritix.myetraining.utils.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no fields, so one instance can serve any number of calls. The request methods catch
 * IOException, print it and swallow it, so callers see the method's default result (null, false or
 * the untouched input) rather than an exception for network or parse failures.
 */
class VideoManager {

	VideoManager() {
		super();
	}

	/**
	 * Fetches one page of comments for videoId and parses it with readCommentPage. It also catches
	 * RuntimeException, so a JsonReader IllegalStateException or NumberFormatException raised by a
	 * mistyped field ends in a null result rather than escaping.
	 */
	Page<RealVideo.Comment> getCommentList(long videoId, User user)
			throws WsException {
		WsException item;
		Page<RealVideo.Comment> page;
		Connection conn;
		InputStream is;
		JsonReader jr;
		int statusCode;

		item = null;
		conn = null;
		try {
			conn = new Connection(String.format(Urls.COMMENT_LIST, videoId));
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			// Only 200 counts as success here; any other status, including other 2xx codes, is
			// read as an error body.
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				// The reader is closed in its own finally so the stream is released even when
				// parsing throws; a failure during close is ignored so it cannot replace the parse
				// result or the original exception.
				try {
					page = readCommentPage(jr);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
					}
				}
			} else {
				is = conn.getInputStream();
				// The error body is handed to readError to build the exception, and the HTTP
				// status is stamped on it so callers can tell error cases apart.
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Assigning null here also makes page definitely assigned at the return; if
			// readCommentPage threw, nothing had been stored in it yet.
			page = null;
		} finally {
			// The connection is closed on success, on error status and after a caught exception
			// alike.
			if (conn != null) {
				conn.close();
			}
		}
		return page;
	}

	/**
	 * Returns the whole country list wrapped as a single Page. readCountryPage expects a bare JSON
	 * array instead of the paged object that the other list endpoints return.
	 */
	Page<Country> getCountryList(long page, long elementsPerPage, User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		WsException item;
		String uri;
		Page<Country> ret;
		int statusCode;

		ret = null;
		conn = null;
		try {
			// page and elementsPerPage are ignored: the whole list is requested
			uri = Urls.Builder
					.from(Urls.COUNTRY_LIST)
					.appendParam("page", 0)
					.appendParam("elementsPerPage", 0).build();
			conn = new Connection(uri);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				ret = readCountryPage(jr);
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			// The null result is how callers learn of a network or parse failure.
			ret = null;
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return ret;
	}

	/**
	 * Lists the provinces of one country. The reply is parsed inline as an array of objects: a
	 * stateCode or stateName string becomes the Province code or name, a value of any other type
	 * such as null is skipped and leaves that field unset, and unknown keys are ignored. For
	 * example, [{"stateCode":"X","stateName":null}] yields one Province with code X and no name.
	 */
	List<Province> getProvinceList(String countryCode, User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		Province province;
		List<Province> provinces;
		String username;
		String password;
		WsException item;
		int statusCode;

		provinces = null;
		conn = null;
		try {
			// The country code is substituted into the PROVINCE_LIST template with String.format.
			conn = new Connection(String.format(Urls.PROVINCE_LIST, countryCode));
			username = user.getUsername();
			password = user.getPassword();
			// Credentials are set with an explicit Authorization header built by getAuthorization
			// instead of setBasicAuth. The user must be non-null, because its fields are read
			// before the request is opened.
			conn.setHeader("Authorization",
					WsUtils.getInstance().getAuthorization(username, password));
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				// The list is created only on a 200 reply, so an empty JSON array gives an empty
				// list, while an IOException gives null.
				provinces = new ArrayList<Province>();
				jr.beginArray();
				while (jr.hasNext()) {
					province = new Province();
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if ("stateCode".equals(name)) {
							// Checking the token type first keeps a null or numeric value from
							// making nextString throw.
							if (jr.peek() != JsonToken.STRING) {
								jr.skipValue();
							} else {
								province.setCode(jr.nextString());
							}
						} else if ("stateName".equals(name)) {
							if (jr.peek() != JsonToken.STRING) {
								jr.skipValue();
							} else {
								province.setName(jr.nextString());
							}
						} else {
							jr.skipValue();
						}
					}
					jr.endObject();
					// Each array element adds a Province even when neither key was present, so the
					// list length always equals the array length.
					provinces.add(province);
				}
				jr.endArray();
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			provinces = null;
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return provinces;
	}

	/**
	 * Fetches the videos of a package, keyed by the package's web-service id, and parses them as a
	 * paged video list with readVideoPage.
	 */
	Page<RealVideo> getPackageContent(VideoPackage pack, User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		WsException item;
		Page<RealVideo> ret;
		int statusCode;

		ret = null;
		conn = null;
		try {
			conn = new Connection(String.format(Urls.PACKAGE_CONTENT,
					pack.getWsId()));
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				try {
					ret = readVideoPage(jr);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
					}
				}
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			ret = null;
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return ret;
	}

	/**
	 * Requests one page of packages. Unlike getCountryList, the page and elementsPerPage arguments
	 * are passed through to the query string.
	 */
	Page<VideoPackage> getPackageList(long page, int elementsPerPage, String text,
			User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		Page<VideoPackage> packages;
		Urls.Builder builder;
		WsException item;
		String uri;
		int statusCode;

		packages = null;
		conn = null;
		try {
			builder = Urls.Builder
					.from(Urls.PACKAGE_LIST)
					.appendParam("page", page)
					.appendParam("elementsPerPage",
							elementsPerPage);
			// The text filter is appended only when it is non-empty, so a null text and an empty
			// text both mean no filter.
			if (!TextUtils.isEmpty(text)) {
				builder.appendParam("text", text);
			}
			uri = builder.build();
			conn = new Connection(uri);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				try {
					packages = readPackagePage(jr);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
					}
				}
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			packages = null;
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return packages;
	}

	/**
	 * Requests one page of the user's purchased videos, parsed with the same readVideoPage used
	 * for the general video list.
	 */
	Page<RealVideo> getPurchasedVideos(long page, int elementsPerPage,
			User user) throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		WsException item;
		String uri;
		Page<RealVideo> videos;
		int statusCode;

		videos = null;
		conn = null;
		try {
			uri = Urls.Builder
					.from(Urls.PURCHASED_VIDEOS)
					.appendParam("page", page)
					.appendParam("elementsPerPage",
							elementsPerPage).build();
			conn = new Connection(uri);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				try {
					videos = readVideoPage(jr);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
					}
				}
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			videos = null;
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return videos;
	}

	/**
	 * Streams the VIDEO_DATA reply into the given file. The body is decoded as UTF-8 and
	 * re-encoded as UTF-8, so it is handled as character data. The result lives only in the file;
	 * after a caught IOException the file may hold just the part copied so far.
	 */
	void getVideoData(RealVideo video, File file, User user) throws WsException {
		BufferedReader br;
		char[] buffer;
		Connection conn;
		FileOutputStream fos;
		InputStream is;
		OutputStreamWriter osw;
		int read;
		int statusCode;
		WsException item;

		br = null;
		conn = null;
		fos = null;
		osw = null;
		try {
			conn = new Connection(String.format(Urls.VIDEO_DATA,
					video.getWsId()));
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			Logging.debug("Codice di stato (getVideoData): " + statusCode);
			if (statusCode == 200) {
				is = conn.getInputStream();
				br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				// Opening a FileOutputStream this way truncates any existing content of the file.
				fos = new FileOutputStream(file);
				osw = new OutputStreamWriter(fos, "UTF-8");
				// 1024 << 2 gives a buffer of 4096 chars per read.
				buffer = new char[1024 << 2];
				// read returns -1 only at end of stream, and exactly the count read is written, so
				// a final short chunk of 100 chars writes 100 chars, not 4096.
				while ((read = br.read(buffer, 0, buffer.length)) != -1) {
					osw.write(buffer, 0, read);
				}
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
			// Closing the writer flushes its buffered chars and also closes the FileOutputStream
			// beneath it.
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Fills the resolution flags and sizes of the passed video in place and returns that same
	 * instance. After a caught IOException the video comes back unchanged or only partly filled,
	 * because fillResolutions sets fields as it reads them.
	 */
	RealVideo getResolutionData(RealVideo video, User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		WsException item;
		int statusCode;

		conn = null;
		try {
			conn = new Connection(String.format(Urls.VIDEO_RESOLUTIONS,
					video.getWsId()));
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				try {
					fillResolutions(video, jr);
				} finally {
					try {
						// Any exception from close, not only IOException, is ignored here.
						jr.close();
					} catch (Exception e) {
					}
				}
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return video;
	}

	/**
	 * Fetches one video by id and parses it with readVideo. The result is null after a caught
	 * IOException.
	 */
	RealVideo getVideoDetails(long videoId, User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		WsException item;
		RealVideo ret;
		int statusCode;

		ret = null;
		conn = null;
		try {
			conn = new Connection(String.format(Urls.VIDEO_DETAILS, videoId));
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				try {
					ret = readVideo(jr);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
					}
				}
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return ret;
	}

	/**
	 * Assembles the VIDEO_LIST query. The public, page, elementsPerPage, onlyNewVideo, eliteVideo,
	 * start and end parameters are always appended. The other filters are appended only when they
	 * carry a value.
	 */
	Page<RealVideo> getVideoList(boolean publicVideos, long page,
			int orderBy, int elementsPerPage, String text, boolean newVideos,
			boolean eliteVideos, String title, String country, long minSize,
			long minLength, Boolean purchased, User user, String startDate,
			String endDate) throws WsException {
		Urls.Builder builder;
		Connection conn;
		InputStream is;
		JsonReader jr;
		Page<RealVideo> ret;
		String uri;
		WsException item;
		int statusCode;

		ret = null;
		conn = null;
		try {
			builder = Urls.Builder.from(Urls.VIDEO_LIST)
					.appendParam("public", publicVideos)
					.appendParam("page", page)
					.appendParam("elementsPerPage", elementsPerPage)
					.appendParam("onlyNewVideo", newVideos)
					.appendParam("eliteVideo", eliteVideos)
					.appendParam("start", startDate)
					.appendParam("end", endDate);
			// Title and country filters are sent only when non-empty, so null and "" both mean no
			// filter.
			if (!TextUtils.isEmpty(title)) {
				builder.appendParam("title", title);
			}
			if (!TextUtils.isEmpty(country)) {
				builder.appendParam("country", country);
			}
			// Size and length limits are sent only when positive; 0 or a negative value means no
			// limit.
			if (minSize > 0) {
				builder.appendParam("minSize", minSize);
			}
			if (minLength > 0) {
				builder.appendParam("minLength", minLength);
			}
			// The Boolean is tri-state: null omits the filter, while true and false are both sent
			// explicitly.
			if (purchased != null) {
				builder.appendParam("purchased", purchased.booleanValue());
			}
			// Maps the numeric sort choice to the server's orderBy key, for example 3 becomes
			// ranking. Any value outside 1 to 6, such as 0, sends no orderBy parameter, leaving
			// the order to the server.
			switch (orderBy) {
				case 1:
					builder.appendParam("orderBy", "creationDate");
					break;

				case 2:
					builder.appendParam("orderBy", "totalRate");
					break;

				case 3:
					builder.appendParam("orderBy", "ranking");
					break;

				case 4:
					builder.appendParam("orderBy", "mostDownloaded");
					break;

				case 5:
					builder.appendParam("orderBy", "bestQuality");
					break;

				case 6:
					builder.appendParam("orderBy", "longest");
					break;

			}
			if (!TextUtils.isEmpty(text)) {
				builder.appendParam("text", text);
			}
			uri = builder.build();
			conn = new Connection(uri);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			Logging.info("Codice di stato (getVideoList): " + statusCode);
			// Behaves like the if/else in the sibling methods: only 200 is parsed and every other
			// status becomes a thrown WsException.
			switch (statusCode) {
				case 200:
					is = conn.getInputStream();
					jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
					try {
						ret = readVideoPage(jr);
					} finally {
						try {
							jr.close();
						} catch (IOException e) {
						}
					}
					break;

				default:
					is = conn.getInputStream();
					item = WsUtils.getInstance().readError(is);
					item.setStatusCode(statusCode);
					throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return ret;
	}

	/**
	 * Calls the download endpoint with jsonResponse=true and the video's current resolution, and
	 * returns the uri field of the JSON reply. The result is null if that field is missing or if
	 * an IOException occurs.
	 */
	String getVideoSegment(RealVideo video, User user) throws WsException {
		Connection conn;
		InputStream is;
		JsonReader jr;
		String uri;
		WsException item;
		String ret;
		int statusCode;

		ret = null;
		conn = null;
		try {
			uri = Urls.Builder
					.from(String.format(Urls.VIDEO_DOWNLOAD, video.getWsId()))
					.appendParam("jsonResponse", true)
					.appendParam("resolution", video.getResolution())
					.build();
			conn = new Connection(uri);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.open();
			statusCode = conn.getStatusCode();
			if (statusCode == 200) {
				is = conn.getInputStream();
				jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				try {
					// A parse IOException is swallowed right here, so ret stays null and no stack
					// trace is printed.
					ret = readUriFromBean(jr);
				} catch (IOException e) {
				}
			} else {
				is = conn.getInputStream();
				item = WsUtils.getInstance().readError(is);
				item.setStatusCode(statusCode);
				throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return ret;
	}

	/**
	 * POSTs the comment as JSON to the COMMENT_VIDEO endpoint. Headers are set before open, and
	 * the status is read only after the body has been written. Closing the JsonWriter also closes
	 * the underlying output stream.
	 */
	void postComment(long videoId, RealVideo.Comment comment, User user)
			throws WsException {
		InputStream is;
		JsonWriter jw;
		WsException item;
		Connection conn;
		OutputStream os;
		int statusCode;

		conn = null;
		try {
			conn = new Connection(String.format(Urls.COMMENT_VIDEO, videoId),
					Connection.Method.POST);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.setHeader("Content-Type",
					"application/json");
			conn.open();
			os = conn.getOutputStream();
			jw = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				writeComment(comment, jw);
			} finally {
				try {
					jw.close();
				} catch (IOException e) {
				}
			}
			statusCode = conn.getStatusCode();
			Logging.info("Codice di stato (postComment): " + statusCode);
			// The reply body is not read on success; only the status matters.
			switch (statusCode) {
				case 200:
					break;

				default:
					is = conn.getInputStream();
					item = WsUtils.getInstance().readError(is);
					item.setStatusCode(statusCode);
					throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Sends the store receipt of a transaction to the package-purchase endpoint. The item's
	 * web-service id goes into the URL path and a fixed source parameter goes into the query. The
	 * body comes from writeReceipt.
	 */
	void postPurchasePackage(FailedTransaction transaction, User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonWriter jw;
		WsException item;
		String uri;
		OutputStream os;
		int statusCode;

		conn = null;
		try {
			uri = Urls.Builder
					.from(String.format(Urls.PURCHASE_PACKAGE,
							transaction.getItemWsId()))
					.appendParam("source", "AND").build();
			conn = new Connection(uri, 2);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.setHeader("Content-Type",
					"application/json");
			conn.open();
			os = conn.getOutputStream();
			jw = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				writeReceipt(transaction, jw);
			} finally {
				try {
					jw.close();
				} catch (IOException e) {
				}
			}
			statusCode = conn.getStatusCode();
			// A status other than 200, including any other 2xx code, is reported as a WsException.
			Logging.info("Codice di stato (postPurchasePackage): " + statusCode);
			switch (statusCode) {
				case 200:
					break;

				default:
					is = conn.getInputStream();
					item = WsUtils.getInstance().readError(is);
					item.setStatusCode(statusCode);
					throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Same request shape as postPurchasePackage, but uses the PURCHASE_VIDEO template. Both
	 * methods build the body with the same writeReceipt.
	 */
	void postPurchaseVideo(FailedTransaction transaction, User user)
			throws WsException {
		Connection conn;
		InputStream is;
		JsonWriter jw;
		WsException item;
		String uri;
		OutputStream os;
		int statusCode;

		conn = null;
		try {
			uri = Urls.Builder
					.from(String.format(Urls.PURCHASE_VIDEO,
							transaction.getItemWsId()))
					.appendParam("source", "AND").build();
			conn = new Connection(uri, 2);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.setHeader("Content-Type",
					"application/json");
			conn.open();
			os = conn.getOutputStream();
			jw = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				writeReceipt(transaction, jw);
			} finally {
				try {
					jw.close();
				} catch (IOException e) {
				}
			}
			statusCode = conn.getStatusCode();
			Logging.info("Codice di stato (postPurchaseVideo): " + statusCode);
			switch (statusCode) {
				case 200:
					break;

				default:
					is = conn.getInputStream();
					item = WsUtils.getInstance().readError(is);
					item.setStatusCode(statusCode);
					throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Posts the whole comment object, including its date, rate, text and userId, to the RATE_VIDEO
	 * endpoint. It reuses writeComment, so the body is identical to the one postComment sends.
	 */
	void postRating(long videoId, RealVideo.Comment comment, User user)
			throws WsException {
		InputStream is;
		JsonWriter jw;
		WsException item;
		Connection conn;
		OutputStream os;
		int statusCode;

		conn = null;
		try {
			conn = new Connection(String.format(Urls.RATE_VIDEO, videoId),
					Connection.Method.POST);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.setHeader("Content-Type",
					"application/json");
			conn.open();
			os = conn.getOutputStream();
			jw = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				writeComment(comment, jw);
			} finally {
				try {
					jw.close();
				} catch (IOException e) {
				}
			}
			statusCode = conn.getStatusCode();
			Logging.info("Codice di stato (postRating): " + statusCode);
			switch (statusCode) {
				case 200:
					break;

				default:
					is = conn.getInputStream();
					item = WsUtils.getInstance().readError(is);
					item.setStatusCode(statusCode);
					throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Sends a POST with no body to the protect endpoint. Success here is 204, so a 200 reply would
	 * be treated as an error and thrown.
	 */
	void postProtectVideo(RealVideo video, User user) throws WsException {
		String uri;
		Connection conn = null;
		InputStream is;
		WsException item;
		long videoId;
		int statusCode;
		// The id is read before the try block, so a null video fails before any connection is
		// created.
		videoId = video.getWsId();

		// Formatting with Locale.US keeps the id's digits independent of the device locale.
		uri = String.format(Locale.US, Urls.PROTECT_VIDEO, videoId);
		try {
			conn = new Connection(uri, Connection.Method.POST);
			WsUtils.getInstance().setBasicAuth(conn, user);
			conn.setHeader("Content-Type",
					"application/json");
			conn.open();
			statusCode = conn.getStatusCode();
			Logging.info("Codice di stato (postProtectVideo): " + statusCode);
			switch (statusCode) {
				case 204:
					break;

				default:
					is = conn.getInputStream();
					item = WsUtils.getInstance().readError(is);
					item.setStatusCode(statusCode);
					throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}

	}

	/**
	 * Asks whether the user has already voted on the video; the user's web-service id is passed as
	 * the userId query parameter. It returns the boolean found in the reply's value field, and
	 * false if that field is missing, is not a boolean, or an IOException occurs.
	 */
	boolean hasAlreadyVoted(RealVideo video, User user) throws WsException {
		Connection connection = null;
		InputStream is;
		WsException item;
		boolean ret = false;
		JsonReader jr;
		String uri;
		long videoId;
		long userId;
		int statusCode;

		videoId = video.getWsId();
		// Both ids are read outside the try block, so the video and the user must be non-null.
		userId = user.getWsId();

		uri = String.format(Urls.HAS_ALREADY_VOTED, videoId);

		uri = Urls.Builder
				.from(uri)
				.appendParam("userId", Long.toString(userId))
				.build();
		try {
			connection = new Connection(uri);
			WsUtils.getInstance().setBasicAuth(connection, user);
			connection.setHeader("Content-Type",
					"application/json");
			connection.open();
			statusCode = connection.getStatusCode();
			Logging.info("Codice di stato (hasAlreadyVoted): " + statusCode);
			switch (statusCode) {
				case 200:
					is = connection.getInputStream();
					// This reader uses the platform default charset, while the other readers name
					// UTF-8 explicitly.
					jr = new JsonReader(new InputStreamReader(is));
					try {
						jr.beginObject();
						while (jr.hasNext()) {
							String name = jr.nextName();
							if ("value".equals(name)) {
								// A null or non-boolean value is skipped, which leaves the default
								// false in ret.
								if (jr.peek() != JsonToken.BOOLEAN) {
									jr.skipValue();
								} else {
									ret = jr.nextBoolean();
								}
							} else {
								jr.skipValue();
							}
						}
						jr.endObject();
					} finally {
						try {
							jr.close();
						} catch (IOException e) {
						}
					}
					break;
				default:
					is = connection.getInputStream();
					item = WsUtils.getInstance().readError(is);
					item.setStatusCode(statusCode);
					throw item;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return ret;
	}

	/**
	 * Reads one comment object. The date string goes through WsUtils.parseDate, while rate, text
	 * and userId use strict typed reads. A null or mistyped value therefore throws, and
	 * getCommentList turns that into a null page.
	 */
	private RealVideo.Comment readComment(JsonReader jr) throws IOException {
		RealVideo.Comment ret;

		ret = new RealVideo.Comment();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();

			if ("date".equals(name)) {
				String d = jr.nextString();
				ret.setDate(WsUtils.getInstance().parseDate(d));
			} else if (name.equals("rate")) {
				ret.setRate(jr.nextInt());
			} else if (name.equals("text")) {
				ret.setText(jr.nextString());
			} else if (name.equals("userId")) {
				ret.setUserId(jr.nextLong());
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return ret;
	}

	/**
	 * Tolerates a reply that is not an object: a bare null or array is skipped and an empty Page
	 * with no records is returned. readVideoPage and readPackagePage fail on such a reply instead.
	 */
	private Page<RealVideo.Comment> readCommentPage(JsonReader jr) throws IOException {
		Page<RealVideo.Comment> ret;

		ret = new Page<>();
		if (jr.peek() != JsonToken.BEGIN_OBJECT) {
			jr.skipValue();
		} else {
			jr.beginObject();
			while (jr.hasNext()) {
				String name = jr.nextName();
				if ("currentPage".equals(name)) {
					ret.setCurrentPage(jr.nextLong());
				} else if (name.equals("elementsPerPage")) {
					ret.setElementsPerPage(jr.nextInt());
				} else if (name.equals("records")) {
					ret.setRecords(readComments(jr));
				} else if (name.equals("totalElements")) {
					ret.setTotalElements(jr.nextLong());
				} else if (name.equals("totalPages")) {
					ret.setTotalPages(jr.nextLong());
				} else {
					jr.skipValue();
				}
			}
			jr.endObject();
		}
		return ret;
	}

	/**
	 * Keeps the comments in the same order as the records array.
	 */
	private List<RealVideo.Comment> readComments(JsonReader jr) throws IOException {
		List<RealVideo.Comment> ret;

		ret = new ArrayList<RealVideo.Comment>();
		jr.beginArray();
		while (jr.hasNext()) {
			ret.add(readComment(jr));
		}
		jr.endArray();
		return ret;
	}

	/**
	 * id, countryCode and countryName are all read with nextString, which also accepts a number
	 * token and returns its text. A null value makes it throw.
	 */
	private List<Country> readCountries(JsonReader jr) throws IOException {
		Country country;
		List<Country> ret;

		ret = new ArrayList<Country>();
		jr.beginArray();
		while (jr.hasNext()) {
			country = new Country();
			jr.beginObject();
			while (jr.hasNext()) {
				String name = jr.nextName();
				if ("id".equals(name)) {
					country.setId(jr.nextString());
				} else if ("countryCode".equals(name)) {
					country.setCode(jr.nextString());
				} else if (name.equals("countryName")) {
					country.setName(jr.nextString());
				} else {
					jr.skipValue();
				}
			}
			jr.endObject();
			ret.add(country);
		}
		jr.endArray();
		return ret;
	}

	/**
	 * Wraps the bare array as one page. totalPages is fixed at 1 and totalElements is the list
	 * size, so 3 countries give 1 page of 3 elements; currentPage and elementsPerPage keep
	 * whatever defaults Page has.
	 */
	private Page<Country> readCountryPage(JsonReader jr) throws IOException {
		List<Country> countries;
		Page<Country> ret;

		ret = new Page<Country>();
		countries = readCountries(jr);
		ret.setTotalPages(1L);
		ret.setTotalElements(countries.size());
		ret.setRecords(countries);
		return ret;
	}

	/**
	 * Reads one package. Only date accepts null; id, inAppItemCode, name and price are read
	 * strictly, and a null or mistyped value in them throws.
	 */
	private VideoPackage readPackage(JsonReader jr) throws IOException {
		VideoPackage ret;

		ret = new VideoPackage();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if ("date".equals(name)) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					String d = jr.nextString();
					ret.setDate(WsUtils.getInstance().parseDate(d));
				}
			} else if (name.equals("id")) {
				ret.setWsId(jr.nextLong());
			} else if (name.equals("inAppItemCode")) {
				ret.setInAppItemCode(jr.nextString());
			} else if (name.equals("name")) {
				ret.setName(jr.nextString());
			} else if (name.equals("price")) {
				ret.setPrice(jr.nextDouble());
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return ret;
	}

	/**
	 * Expects a JSON object holding the paging fields and a records array. Keys may come in any
	 * order, and unknown keys are skipped.
	 */
	private Page<VideoPackage> readPackagePage(JsonReader jr) throws IOException {
		Page<VideoPackage> ret;

		ret = new Page<VideoPackage>();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if ("currentPage".equals(name)) {
				ret.setCurrentPage(jr.nextLong());
			} else if (name.equals("elementsPerPage")) {
				ret.setElementsPerPage(jr.nextInt());
			} else if (name.equals("records")) {
				ret.setRecords(readPackages(jr));
			} else if (name.equals("totalElements")) {
				ret.setTotalElements(jr.nextLong());
			} else if (name.equals("totalPages")) {
				ret.setTotalPages(jr.nextLong());
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return ret;
	}

	/**
	 * Keeps the packages in the same order as the records array.
	 */
	private List<VideoPackage> readPackages(JsonReader jr) throws IOException {
		List<VideoPackage> ret;

		ret = new ArrayList<VideoPackage>();
		jr.beginArray();
		while (jr.hasNext()) {
			ret.add(readPackage(jr));
		}
		jr.endArray();
		return ret;
	}

	/**
	 * Matches the key without regard to case, so uri, Uri and URI all count. If the key repeats,
	 * the last value wins; if it is absent, the result is null.
	 */
	private String readUriFromBean(JsonReader jsonReader) throws IOException {
		String ret;

		ret = null;
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equalsIgnoreCase("uri")) {
				ret = jsonReader.nextString();
			} else {
				jsonReader.skipValue();
			}
		}
		return ret;
	}

	/**
	 * Maps a video object onto RealVideo. Text fields accept null, and null leaves the field
	 * unset. Integer, long, double and boolean fields are read strictly. The three slope and
	 * elevation fields accept only numbers and skip anything else.
	 */
	private RealVideo readVideo(JsonReader jr) throws IOException {
		RealVideo video;

		video = new RealVideo();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if ("altitudeProfile".equals(name)) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setAltitudeProfile(jr.nextString());
				}
			} else if (name.equals("country")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setCountry(jr.nextString());
				}
			} else if (name.equals("distance")) {
				video.setDistance(jr.nextInt());
			} else if (name.equals("description")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setDescription(jr.nextString());
				}
			} else if (name.equals("eliteVideo")) {
				video.setEliteVideo(jr.nextBoolean());
			} else if (name.equals("end")) {
				// A null is consumed and leaves end unset, while a string is stored as it is,
				// without date parsing.
				switch (jr.peek()) {
					case NULL:
						jr.nextNull();
						break;
					case STRING:
						video.setEnd(jr.nextString());
						break;
				}
			} else if (name.equals("fileSize")) {
				video.setFileSize(jr.nextLong());
			} else if (name.equals("frame")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setFrame(jr.nextString());
				}
			} else if (name.equals("height")) {
				video.setHeight(jr.nextInt());
			} else if (name.equals("id")) {
				video.setWsId(jr.nextLong());
			} else if (name.equals("inAppItemCode")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setInAppItemCode(jr.nextString());
				}
			} else if (name.equals("map")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setMap(jr.nextString());
				}
			} else if (name.equals("price")) {
				video.setPrice(jr.nextDouble());
			} else if (name.equals("purchased")) {
				video.setPurchased(jr.nextBoolean());
			} else if (name.equals("ratesCount")) {
				video.setRatesCount(jr.nextInt());
			} else if (name.equals("segmentsCount")) {
				video.setSegmentsCount(jr.nextInt());
			} else if (name.equals("start")) {
				switch (jr.peek()) {
					case NULL:
						jr.nextNull();
						break;
					case STRING:
						video.setStart(jr.nextString());
						break;
				}
			} else if (name.equals("title")) {
				// The JSON title is stored through setName.
				switch (jr.peek()) {
					case NULL:
						jr.nextNull();
						break;
					case STRING:
						video.setName(jr.nextString());
						break;
				}
			} else if (name.equals("totalRate")) {
				video.setTotalRate(jr.nextInt());
			} else if (name.equals("uploadDate")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					String d = jr.nextString();
					video.setUploadDate(WsUtils.getInstance().parseDate(d));
				}
			} else if (name.equals("creationDate")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					String d = jr.nextString();
					video.setCreationDate(WsUtils.getInstance().parseDate(d));
				}
			} else if (name.equals("width")) {
				video.setWidth(jr.nextInt());
			} else if (name.equals("averageSlope")) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					// The double is narrowed to float, so precision beyond float range is lost.
					video.setAverageSlope((float) jr.nextDouble());
				}
			} else if ("minSlope".equals(name)) {
				// Anything but a number is skipped here, including null and a quoted number, so
				// "3.2" sent as a string leaves minSlope unset.
				if (jr.peek() == JsonToken.NUMBER) {
					video.setMinSlope((float) jr.nextDouble());
				} else {
					jr.skipValue();
				}
			} else if ("maxSlope".equals(name)) {
				if (jr.peek() == JsonToken.NUMBER) {
					video.setMaxSlope((float) jr.nextDouble());
				} else {
					jr.skipValue();
				}
			} else if ("elevationGain".equals(name)) {
				if (jr.peek() == JsonToken.NUMBER) {
					video.setElevationGain((float) jr.nextDouble());
				} else {
					jr.skipValue();
				}
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return video;
	}

	/**
	 * For each of low, medium and high, null means the resolution is unavailable and its flag is
	 * left untouched. An object sets the flag to true and copies its size field. For example,
	 * {"low":null,"high":{"size":500}} sets only the high flag and a highSize of 500. Flags are
	 * only ever set to true, never cleared.
	 */
	private void fillResolutions(RealVideo video, JsonReader jr) throws IOException {
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if ("low".equals(name)) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setLowResolution(true);
					jr.beginObject();
					while (jr.hasNext()) {
						String n = jr.nextName();
						if ("size".equals(n)) {
							video.setLowSize(jr.nextLong());
						} else {
							jr.skipValue();
						}
					}
					jr.endObject();
				}
			} else if ("medium".equals(name)) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setMediumResolution(true);
					jr.beginObject();
					while (jr.hasNext()) {
						String n = jr.nextName();
						if ("size".equals(n)) {
							video.setMediumSize(jr.nextLong());
						} else {
							jr.skipValue();
						}
					}
					jr.endObject();
				}
			} else if ("high".equals(name)) {
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
				} else {
					video.setHighResolution(true);
					jr.beginObject();
					while (jr.hasNext()) {
						String n = jr.nextName();
						if ("size".equals(n)) {
							video.setHighSize(jr.nextLong());
						} else {
							jr.skipValue();
						}
					}
					jr.endObject();
				}
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
	}

	/**
	 * Same layout as readPackagePage, with readVideos handling the records array.
	 */
	private Page<RealVideo> readVideoPage(JsonReader jr) throws IOException {
		Page<RealVideo> ret;

		ret = new Page<RealVideo>();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if ("currentPage".equals(name)) {
				ret.setCurrentPage(jr.nextLong());
			} else if (name.equals("elementsPerPage")) {
				ret.setElementsPerPage(jr.nextInt());
			} else if (name.equals("records")) {
				ret.setRecords(readVideos(jr));
			} else if (name.equals("totalElements")) {
				ret.setTotalElements(jr.nextLong());
			} else if (name.equals("totalPages")) {
				ret.setTotalPages(jr.nextLong());
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return ret;
	}

	/**
	 * Keeps the videos in the same order as the records array.
	 */
	private List<RealVideo> readVideos(JsonReader jr) throws IOException {
		List<RealVideo> ret;

		ret = new ArrayList<RealVideo>();
		jr.beginArray();
		while (jr.hasNext()) {
			ret.add(readVideo(jr));
		}
		jr.endArray();
		return ret;
	}

	/**
	 * Serialises a comment as date, rate, text and userId, with the date formatted by
	 * WsUtils.formatDate. The flush pushes the JSON into the stream before the caller closes the
	 * writer.
	 */
	private void writeComment(RealVideo.Comment comment, JsonWriter jw)
			throws IOException {
		Date d;
		String ds;

		jw.beginObject();
		d = comment.getDate();
		ds = WsUtils.getInstance().formatDate(d);
		jw.name("date").value(ds);
		jw.name("rate").value(comment.getRate());
		jw.name("text").value(comment.getText());
		jw.name("userId")
				.value(comment.getUserId());
		jw.endObject();
		jw.flush();
	}

	/**
	 * Serialises a store transaction for the purchase endpoints. The order id is sent under the
	 * key code, next to the receipt, the in-app item code and the developer payload.
	 */
	private void writeReceipt(FailedTransaction item, JsonWriter jw) throws IOException {
		jw.beginObject();
		jw.name("receipt").value(
				item.getReceipt());
		jw.name("code").value(
				item.getOrderId());
		jw.name("inAppItemCode").value(
				item.getInAppItemCode());
		jw.name("developerPayload").value(
				item.getDeveloperPayload());
		jw.endObject();
		jw.flush();
	}

}
