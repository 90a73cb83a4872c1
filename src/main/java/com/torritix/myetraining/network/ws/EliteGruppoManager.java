/*
 * Wraps the Elite Gruppo web service calls: switching the feature on and off for a user, fetching
 * one page of teachers, and posting which teachers are enabled. Each call builds a Connection,
 * sets Basic authorization from the user, opens it, reads the status code and turns a non-success
 * status into a WsException parsed from the response body. JSON is read with readTeacherPage and
 * readTeachers and written with writeEnableTeachers, all over UTF-8 streams. Once created, the
 * connection is closed in a finally block whether the call succeeds or throws.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Pair;

import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Teacher;
import com.torritix.myetraining.entities.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestisce le comunicazioni con il WS Elite Gruppo.
 */
class EliteGruppoManager {
	
	/**
	 * Turns Elite Gruppo on for the user. Both 200 and 204 count as success, and any other status
	 * becomes a WsException. An I/O error becomes a WsException with code 0.
	 */
	void postEnableEliteGruppo(User user) throws WsException {
		Connection con = null;
		try {
			String url = Urls.ENABLE_ELITE_GRUPPO;
			con = new Connection(url, Connection.Method.POST);
			
			WsUtils utils = WsUtils.getInstance();
			utils.setBasicAuth(con, user);

			con.open();

			int status = con.getStatusCode();
			InputStream is = con.getInputStream();

			if (status != 204 && status != 200) {
				WsException ex = utils.readError(is);
				ex.setStatusCode(status);
				throw ex;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new WsException(0);
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}
	
	/**
	 * Same flow as postEnableEliteGruppo but against the disable URL: 200 or 204 succeed, any
	 * other status throws the parsed WsException with that status set, and an I/O error becomes
	 * WsException(0).
	 */
	void postDisableEliteGruppo(User user) throws WsException {
		Connection con = null;
		try {
			String url = Urls.DISABLE_ELITE_GRUPPO;
			con = new Connection(url, Connection.Method.POST);	
			
			WsUtils utils = WsUtils.getInstance();
			utils.setBasicAuth(con, user);

			con.open();

			int status = con.getStatusCode();
			InputStream is = con.getInputStream();

			if (status != 204 && status != 200) {
				WsException ex = utils.readError(is);
				ex.setStatusCode(status);
				throw ex;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new WsException(0);
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}	
	
	/**
	 * Fetches one page of teachers; page and elementsPerPage are always sent, searchText only when
	 * it is neither null nor empty. For example page 2, 20 per page and search "ros" add three
	 * parameters to TEACHER_LIST. Only 200 counts as success here. Unlike the POST methods, an
	 * IOException is printed and not rethrown, so the caller receives null instead of an
	 * exception.
	 */
	Page<Teacher> getTeachers(long pageNumber, int elementPerPage, String searchText, User user) throws WsException {
		Page<Teacher> page = null;
		Connection con = null;
		try {
			// costruisce la query string
			List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
			queryParams.add(new Pair<String, String>("page", Long.toString(pageNumber)));
			queryParams.add(new Pair<String, String>("elementsPerPage", Long.toString(elementPerPage)));
			if (!TextUtils.isEmpty(searchText)) {
				queryParams.add(new Pair<String, String>("searchText", searchText));
			}
			
			// costruisce l'url con i parametri
			String url = WsUtils.getInstance().appendParameters(Urls.TEACHER_LIST, queryParams);			
			con = new Connection(url);
			
			// imposta l'autorizzazione nell'header
			String username = user.getUsername();
			String password = user.getPassword();
			con.setHeader("Authorization", WsUtils.getInstance().getAuthorization(username, password));
		
			con.open();
			
			int status = con.getStatusCode();
			if (status != 200) {
				InputStream is = con.getInputStream();
				WsException ex = WsUtils.getInstance().readError(is);
				ex.setStatusCode(status);
				throw ex;				
			}
			
			// legge l'input
			InputStream is = con.getInputStream();
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			page = readTeacherPage(reader);
			
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
		}
		
		return page;
	}

	/**
	 * Sends the enabled-teacher selection as a JSON body. The writer is closed in its own finally
	 * so the body is flushed before the status is read, and a failure while closing is ignored;
	 * status and I/O error handling match postEnableEliteGruppo.
	 */
	void postEnableTeachers(WsFacade.EnabledTeachers enabledTeachers, User user) throws WsException {
		Connection con = null;
		try {
			String url = Urls.ENABLE_TEACHERS;
			con = new Connection(url, Connection.Method.POST);
			
			WsUtils utils = WsUtils.getInstance();
			utils.setBasicAuth(con, user);

			con.setHeader("Content-Type", "application/json");
			con.open();

			OutputStream os = con.getOutputStream();
			JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				writeEnableTeachers(enabledTeachers, jsonWriter);
			} finally {
				try {
					jsonWriter.close();
				} catch (IOException ex) { }
			}

			int status = con.getStatusCode();
			InputStream is = con.getInputStream();

			if (status != 204 && status != 200) {
				WsException ex = utils.readError(is);
				ex.setStatusCode(status);
				throw ex;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new WsException(0);
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}		

	/**
	 * Reads the page envelope key by key; unknown keys are skipped with skipValue so extra server
	 * fields do not break parsing, and a key that is absent simply leaves its setter uncalled. The
	 * records array is handed to readTeachers.
	 */
	private Page<Teacher> readTeacherPage(JsonReader reader) throws IOException {
		Page<Teacher> page = new Page<Teacher>();
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("currentPage".equals(name)) {
				long currentPage = reader.nextLong();
				page.setCurrentPage(currentPage);
			} else if (name.equals("elementsPerPage")) {
				int elementsPerPage = reader.nextInt();
				page.setElementsPerPage(elementsPerPage);
			} else if (name.equals("records")) {
				List<Teacher> teachers = readTeachers(reader);
				page.setRecords(teachers);
			} else if (name.equals("totalElements")) {
				long totalElements = reader.nextLong();
				page.setTotalElements(totalElements);
			} else if (name.equals("totalPages")) {
				long totalPages = reader.nextLong();
				page.setTotalPages(totalPages);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return page;
	}
	
	/**
	 * Builds one Teacher per array element, keeping only id, enabled, firstName and lastName and
	 * skipping any other key; an empty array yields an empty list, not null. A JSON null for a
	 * name field would make nextString throw.
	 */
	private List<Teacher> readTeachers(JsonReader reader) throws IOException {
		List<Teacher> teachers = new ArrayList<Teacher>();
		
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			
			Teacher teacher = new Teacher();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("id".equals(name)) {
					long id = reader.nextLong();
					teacher.setId(id);
				} else if ("enabled".equals(name)) {
					boolean enabled = reader.nextBoolean();
					teacher.setEnabled(enabled);
				} else if ("firstName".equals(name)) {
					String firstName = reader.nextString();
					teacher.setFirstName(firstName);
				} else if ("lastName".equals(name)) {
					String lastName = reader.nextString();
					teacher.setLastName(lastName);
				} else {
					reader.skipValue();
				}
			}
			
			teachers.add(teacher);
			reader.endObject();
		}
		reader.endArray();
		
		return teachers;
	}
	
	/**
	 * Writes an object with the all-enabled flag and the id array; a null id list is sent as an
	 * empty array, so both keys are always present. For example false with ids 3 and 7 gives
	 * {"allTeachersEnabled":false,"enabledTeachersIds":[3,7]}.
	 */
	private void writeEnableTeachers(WsFacade.EnabledTeachers enabledTeachers, JsonWriter jsonWriter) throws IOException {
		jsonWriter.beginObject();

		jsonWriter.name("allTeachersEnabled").value(enabledTeachers.isAllTeachersEnabled());
		jsonWriter.name("enabledTeachersIds");
		List<Integer> enabledTeachersId = enabledTeachers.getEnabledTeacherIds();
		jsonWriter.beginArray();
		if (enabledTeachersId != null) {
			for (Integer id : enabledTeachersId) {
				jsonWriter.value(id);
			}
		}
		jsonWriter.endArray();
		
		jsonWriter.endObject();
	}
}
