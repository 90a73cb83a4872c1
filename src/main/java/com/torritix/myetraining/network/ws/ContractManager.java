package com.torritix.myetraining.network.ws;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe che funge da manager per i contratti.
 */
class ContractManager {
	/**
	 * Costruisce un oggetto di tipo {@link Page}. contenente i contratti.
	 * @return  un oggetto di tipo {@link Page}. contenente i contratti
	 * @throws WsException  in caso di errori
	 */
	public Page<Contract> getContracts() throws WsException {
		// Stays null unless a 200 response is parsed; any other status ends in a thrown
		// WsException.
		Page<Contract> page = null;
		Connection connection = null;
		try {
			// No credentials are attached here, unlike getUserContracts and the calls below.
			String url = Urls.Builder.from(Urls.CONTRACTS).build();
			connection = new Connection(url);

			connection.open();
			int statusCode = connection.getStatusCode();
			// The stream is taken before the status check because both branches read it: the page
			// on 200, the error body otherwise.
			InputStream is = connection.getInputStream();
			Logging.debug("Codice di stato (getContracts): "+ statusCode);
			
			if (statusCode == 200) {
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
				page = readContractPage(reader);
			}
			else {
				// Any status other than 200, including other 2xx codes, is treated as an error.
				// The body is parsed into a WsException, tagged with the status and thrown, and
				// the finally block still closes the connection.
				WsException ex = WsUtils.getInstance().readError(is);
				ex.setStatusCode(statusCode);
				throw ex;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new WsException(0);
		} finally {
			// Null only if building the URL or the connection failed before assignment. Otherwise
			// the connection is closed on every exit, including the thrown WsException.
			if (connection != null) {
				connection.close();
			}
		}
		return page;
	}	// end getContracts
	
	// ----------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Costruisce un oggetto di tipo {@link Page} contenente i contratti dell'utente.
	 * @param user  {@link User}.
	 * @return  un oggetto di tipo {@link Page} contenente i contratti dell'utente
	 * @throws WsException  in caso di errori
	 */
	public Page<Contract> getUserContracts(User user) throws WsException {
		Page<Contract> page = null;
		Connection connection = null;
		try {
			String url = Urls.Builder.from(Urls.USER_CONTRACTS).build();
			connection = new Connection(url);
			
			// Credentials come from user and are set before open(), as every header in this class
			// is.
			WsUtils.getInstance().setBasicAuth(connection, user);
			connection.open();
			
			int statusCode = connection.getStatusCode();
			InputStream is = connection.getInputStream();
			Logging.debug("Codice di stato (getUserContracts): "+ statusCode);
			
			if (statusCode == 200) {
				JsonReader rdr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				page = readContractPage(rdr);
			} else {
				WsException ex = WsUtils.getInstance().readError(is);
				ex.setStatusCode(statusCode);
				throw ex;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new WsException(0);
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return page;
	}	// end getUserContracts
	
	/**
	 * Accetta il contratto.
	 * @param contractId  l'ID del contratto
	 * @param user  utente da impostare in {@link User}.
	 * @return  contratto da impostare in {@link Contract}.
	 * @throws WsException  in caso di errori
	 */
	public Contract acceptContract(String contractId, User user) throws WsException {
		Contract contract = null;
		Connection connection = null;
		
		try {
			// contractId is inserted into the ACCEPT_CONTRACTS_V2 pattern with String.format
			// before the URL is built.
			String url = Urls.Builder.from(String.format(Urls.ACCEPT_CONTRACTS_V2, contractId)).build();
			connection = new Connection(url, Connection.Method.POST);
			
			WsUtils.getInstance().setBasicAuth(connection, user);
			connection.setHeader("Content-Type", "application/json");
			
			connection.open();
			int statusCode = connection.getStatusCode();
			Logging.info("Codice di stato (acceptContract): " + statusCode);
			
			if (statusCode == 200) {
				InputStream is = connection.getInputStream();
				JsonReader reader = new JsonReader(new InputStreamReader(is));
				// The reader is closed even if parsing fails. A failure while closing is ignored,
				// so it cannot replace the parsing error.
				try {
					contract = readContract(reader);
				} finally {
					try { reader.close(); } 
					catch (IOException e) { }
				}
			} else {
				InputStream is = connection.getInputStream();
				WsException ex = WsUtils.getInstance().readError(is);
				ex.setStatusCode(statusCode);
				throw ex;
			}			
		} catch (IOException e) {
			e.printStackTrace();
			throw new WsException(0);
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return contract;
	}	// end acceptContract
	
	// ----------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Accetta la ricezione della newsletter.
	 * @param user  utente da impostare in {@link User}.
	 * @return  utente da impostare in {@link User}.
	 * @throws WsException  in caso di errori
	 * @see {@link #revokeNewsletter(User)}
	 */
	public User acceptNewsletter(User user) throws WsException {
		User localUser = null;
		Connection connection = null;
		try {
			String url = Urls.Builder.from(Urls.ACCEPT_NEWSLETTER).build();
			connection = new Connection(url, Connection.Method.POST);
			WsUtils.getInstance().setBasicAuth(connection, user);					
			connection.setHeader("Content-Type", "application/json");
			
			connection.open();
			int statusCode = connection.getStatusCode();
			Logging.info("Codice di stato (acceptNewsletter): " + statusCode);
			
			if (statusCode == 200) {				
				InputStream is = connection.getInputStream();
				JsonReader rdr = new JsonReader(new InputStreamReader(is));
				try {
					// The user returned is the one read from the response, not the argument.
					// Fields absent from the response keep the values a new User has.
					localUser = readUser(rdr);
				} finally {
					try { rdr.close(); }
					catch (IOException e) { }
				}
			} else {
				InputStream is = connection.getInputStream();
				WsException ex = WsUtils.getInstance().readError(is);
				ex.setStatusCode(statusCode);
				throw ex;
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw new WsException(0);
		} finally {
			if(connection != null) {
				connection.close();
			}
		}
		return localUser;
	}	// end acceptNewsletter
	
	/**
	 * Revoca la ricezione della newsletter.
	 * @param user da impostare in {@link User}.
	 * @return un oggetto di tipo {@link User}. contenente l'utente
	 * @throws WsException in caso di errori
	 * @see {@link #acceptNewsletter(User)}
	 */
	public User revokeNewsletter(User user) throws WsException {
		User localUser = null;
		Connection connection = null;
		try {
			String url = Urls.Builder.from(Urls.REVOKE_NEWSLETTER).build();
			connection = new Connection(url, Connection.Method.POST);
			WsUtils.getInstance().setBasicAuth(connection, user);					
			connection.setHeader("Content-Type", "application/json");
			
			connection.open();
			int statusCode = connection.getStatusCode();
			Logging.info("Codice di stato (revokeNewsletter): " + statusCode);
			
			if (statusCode == 200) {				
				InputStream is = connection.getInputStream();
				JsonReader rdr = new JsonReader(new InputStreamReader(is));
				try {
					localUser = readUser(rdr);
				} finally {
					try { rdr.close(); }
					catch (IOException e) { }
				}
			} else {
				InputStream is = connection.getInputStream();
				WsException ex = WsUtils.getInstance().readError(is);
				ex.setStatusCode(statusCode);
				throw ex;
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw new WsException(0);
		} finally {
			if(connection != null) {
				connection.close();
			}
		}
		return localUser;
	}	// end revokeNewsletter
	
	// ----------------------------------------------------------------------------------------------------------------------------
	
	private User readUser(JsonReader rdr) throws IOException {
		// Reads one JSON object into a new User. Text fields are taken only when the token is a
		// string. Null or any other type is skipped, so the reader stays on the next name. Unknown
		// names are skipped too.
		User user = new User();
		rdr.beginObject();
		while (rdr.hasNext()) {
			String name = rdr.nextName();
			if ("firstName".equals(name)) {
				if (rdr.peek() == JsonToken.STRING) {
					user.setName(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if (name.equals("lastName")) {
				if (rdr.peek() == JsonToken.STRING) {
					user.setSurname(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if(name.equals("id")) {
				// id has no type check. It must be a number or a numeric string; anything else,
				// including null, makes nextLong throw and aborts the whole read.
				user.setWsId(rdr.nextLong());
			} else if(name.equals("address")) {
				if(rdr.peek() == JsonToken.STRING){
					user.setAddress(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if(name.equals("city")) {
				if(rdr.peek() == JsonToken.STRING) {
					user.setCity(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if(name.equals("countryCode")) {
				if(rdr.peek() == JsonToken.STRING) {
					user.setCountryCode(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if(name.equals("province")) {
				if(rdr.peek() == JsonToken.STRING) {
					user.setProvince(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if(name.equals("zipCode")) {
				if(rdr.peek() == JsonToken.STRING) {
					user.setZipCode(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if ("email".equals(name)) {
				if (rdr.peek() == JsonToken.STRING) {
					// The e-mail value is stored as the username.
					user.setUsername(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if ("taxCode".equals(name)) {
				if (rdr.peek() == JsonToken.STRING) {
					user.setTaxCode(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if("contractsAcceptDate".equals(name)){
				if(rdr.peek() == JsonToken.STRING){
					String dateString = rdr.nextString();
					// Date strings go through the shared parser in WsUtils. A non-string value
					// leaves the date unset.
					user.setContractsAcceptDate(WsUtils.getInstance().parseDate(dateString));
				} else {
					rdr.skipValue();
				}
			} else {
				rdr.skipValue();
			}
		}
		rdr.endObject();
		return user;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Costruisce un oggetto di tipo {@link Contract}. leggendo l'oggetto JSON in ingresso.
	 * @param rdr  {@link JsonReader}.
	 * @return  un oggetto di tipo {@link Contract}. contenente il contratto
	 * @throws IOException  in caso di errori
	 */
	private Contract readContract(JsonReader rdr) throws IOException {
		// Same tolerant pattern as readUser: every field is optional and type-checked. A missing
		// or null field leaves the Contract default.
		Contract contract = new Contract();
		rdr.beginObject();
		while(rdr.hasNext()) {
			String name = rdr.nextName();
			if("id".equals(name)) {
				if(rdr.peek() == JsonToken.STRING) {
					contract.setId(rdr.nextString());
				}
				else{
					rdr.skipValue();
				}
			}
			else if("type".equals(name)) {
				if(rdr.peek() == JsonToken.STRING) {
					contract.setType(rdr.nextString());
				}
				else {
					rdr.skipValue();
				}
			}
			else if("date".equals(name)) {
				if(rdr.peek() == JsonToken.STRING) {
					String dateStr = rdr.nextString();
					contract.setDate(WsUtils.getInstance().parseDate(dateStr));
				}
				else {
					rdr.skipValue();
				}
			}
			else if("acceptDate".equals(name)) {
				if(rdr.peek() == JsonToken.STRING) {
					String dateStr = rdr.nextString();
					contract.setAcceptDate(WsUtils.getInstance().parseDate(dateStr));
				}
				else {
					rdr.skipValue();
				}
			}
			else if("version".equals(name)) {
				// version and acceptedVersion are taken only from NUMBER tokens. A quoted number
				// is skipped, so the field keeps its default.
				if(rdr.peek() == JsonToken.NUMBER) {
					contract.setVersion(rdr.nextInt());
				}
				else {
					rdr.skipValue();
				}
			}
			else if("acceptedVersion".equals(name)) {
				if(rdr.peek() == JsonToken.NUMBER) {
					contract.setAcceptedVersion(rdr.nextInt());
				}
				else {
					rdr.skipValue();
				}
			}
			else if("url".equals(name)) {
				if(rdr.peek() == JsonToken.STRING) {
					contract.setUrl(rdr.nextString());
				}
				else {
					rdr.skipValue();
				}
			}
			else {
				rdr.skipValue();
			}
		}	// end while
		rdr.endObject();
		return contract;
	}	// end readContract
	
	/**
	 * Costruisce un oggetto di tipo {@link Page}. contenente i contratti.
	 * @param rdr  {@link JsonReader}.
	 * @return  un oggetto di tipo {@link Page}. contenente i contratti
	 * @throws IOException  in caso di errori
	 * @see {@link #readContract(JsonReader)}
	 */
	private Page<Contract> readContractPage(JsonReader rdr) throws IOException {
		Page<Contract> page = new Page<Contract>();
		// Expects an object of paging counters plus a records array. Other keys are skipped.
		rdr.beginObject();
		
		while(rdr.hasNext()) {
			String name = rdr.nextName();
			switch (name) {
			// The counters have no type check. A null or non-numeric value throws, unlike the
			// contract fields.
			case "totalPages":
				page.setTotalPages(rdr.nextLong());
				break;
			case "elementsPerPage":
				page.setElementsPerPage(rdr.nextInt());
				break;
			case "totalElements":
				page.setTotalElements(rdr.nextLong());
				break;
			case "currentPage":
				page.setCurrentPage(rdr.nextLong());
				break;
			case "records":
				// Each array element must be a contract object. An empty array gives an empty
				// list, while a missing records key leaves the page's records unset.
				List<Contract> records = new ArrayList<Contract>();
				rdr.beginArray();
				while(rdr.hasNext()) {
					Contract contract = readContract(rdr);
					records.add(contract);
				}
				rdr.endArray();
				page.setRecords(records);
				break;
			default:
				rdr.skipValue();
				break;
			}
		}
		rdr.endObject();
		return page;
	}	// end readContractPage	
}
