/*
 * Wraps a JSON wallet web API in asynchronous calls: each method builds an OkHttp request on a
 * path joined to the base address, enqueues it, and reports through a Callback. Replies share one
 * envelope of code, message and result. Most handlers read code and message first, unpack result
 * when code is 0, and otherwise pass message and code to onFailure. Transport errors reach
 * onFailure as NETWORK_ERROR with STATUS_NETWORK_ERROR. Calls that need no token sit on Kudi
 * itself. login returns a token, and getSession wraps it in a Session that adds it as a header
 * while sharing the outer client, Gson and base.
 */
package com.garbenia.kudi.client.async;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.garbenia.kudi.domain.Account;
import com.garbenia.kudi.domain.AccountType;
import com.garbenia.kudi.domain.Schedule;
import com.garbenia.kudi.domain.Transaction;
import com.garbenia.kudi.domain.User;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Kudi
{
	/**
	 * Media type set on every request body sent, so the server reads the body as UTF-8 JSON.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	public static final String HEADER_APP_KEY = "X-Kudi-AppKey";
	/**
	 * Header that carries a Session's token on each of its requests.
	 */
	public static final String HEADER_TOKEN = "X-Kudi-Token";
	
	
	/**
	 * Reason given to onFailure whenever OkHttp reports an IOException, kept apart from the
	 * messages that come from the server's envelope.
	 */
	public static final String NETWORK_ERROR = "Network Error";
	
	/**
	 * Client-side status codes; of these, only STATUS_NETWORK_ERROR is passed by the calls here,
	 * while a server failure passes the envelope's own code unchanged.
	 */
	public static final int STATUS_UNAUTHORIZED = 1;
	public static final int STATUS_BAD_REQUEST = 2;
	public static final int STATUS_FORBIDDEN = 3;
	public static final int STATUS_NETWORK_ERROR = 4;
	public static final int STATUS_SERVICE_UNAVAILABLE = 5;
	
	/**
	 * Default base address for getInstance; each path constant below is appended to it by plain
	 * string concatenation.
	 */
	private static final String BASE_URI = "https://wallet-api.example/api/v1";
	private static final String SCHEME = "https";
	private static final String HOST = "wallet-api.example/api/v1";
	
	private static final String CURRENCY_RATES_URL = "/currency/rates";
	private static final String LOGIN_URL = "/login";
	private static final String LOGOUT_URL = "/logout";
	private static final String REGISTER_URL = "/register";
	private static final String TRANSACTION_URL = "/transactions";
	private static final String BATCH_TRANSACTION_URL = "/transactions/batch";
	private static final String SCHEDULE_TRANSACTION_URL = "/transactions/schedule";
	private static final String SCHEDULE_BATCH_TRANSACTION_URL = "/transactions/schedule/batch";
	/**
	 * Template whose three placeholders convertCurrency replaces with the amount and the toString
	 * values of the two currencies.
	 */
	private static final String CONVERT_CURRENCY = "/currency/convert/{amount}/{from}/{to}";
	private static final String USER_PROFILE_URL = "/me";
	private static final String ACCOUNT_URL = "/accounts";
	private static final String ACCOUNT_TYPES_URL = "/account-types";
	
	/**
	 * Key of the payload in the response envelope; it holds an object or an array depending on the
	 * call.
	 */
	private static final String RESULT = "result";
	private static final String AMOUNT = "{amount}";
	private static final String FROM = "{from}";
	private static final String TO = "{to}";
	private static final String VALUE = "value";
	/**
	 * BATCH_ID and TRANSACTION_ID name the same key; scheduleTransaction also reads its schedule
	 * id through TRANSACTION_ID.
	 */
	private static final String BATCH_ID = "id";
	private static final String TRANSACTION_ID = "id";
	/**
	 * Used both as the result key createAccount reads and as the placeholder text viewAccount
	 * replaces in its path.
	 */
	private static final String ACCOUNT_NUMBER = "accountNumber";
	private static final String TOKEN = "token";
	
	/**
	 * Shared instance bound to BASE_URI, built once when the class loads.
	 */
	private static final Kudi INSTANCE = new Kudi(BASE_URI);
	
	/**
	 * One OkHttp client per Kudi; every Session made from this Kudi sends its requests through it.
	 */
	private final OkHttpClient okHttpClient;
	/**
	 * Serializes request bodies and maps result payloads to domain types.
	 */
	private Gson gson = new Gson();
	/**
	 * Base address that buildURL prefixes to every path.
	 */
	private final String apiBase;
	
	private Kudi(String baseUrl)
	{
		okHttpClient = new OkHttpClient();
		apiBase = baseUrl;
	}
	
	public static Kudi getInstance()
	{
		return  INSTANCE;
	}
	
	/**
	 * Gives a separate Kudi, with its own OkHttp client, aimed at another base address.
	 */
	public static Kudi newInstance(String baseUrl)
	{
		return  new Kudi(baseUrl);
	}
	
	/**
	 * Only wraps the token; no request is made here, so the token is first sent when a Session
	 * call runs.
	 */
	public Session getSession(String token)
	{
		return new Session(token);
	}
	
	/**
	 * Posts the user as JSON but skips the envelope: the raw Response goes to onSuccess, which is
	 * why the callback is untyped. Its body is left unread, so the receiver must read or close it.
	 */
	public void register(User user, final Callback registerCallback)
	{
		Request request = new Request.Builder()
				.url(buildURL(REGISTER_URL))
				.post(RequestBody.create(JSON, gson.toJson(user)))
				.build();
		// enqueue returns at once; OkHttp runs the call on its own worker thread and invokes these
		// callback methods there, not on the caller's thread.
		okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e)
			{
				registerCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
			}
			
			@Override
			public void onResponse(Response serverResponse) throws IOException
			{
				registerCallback.onSuccess(serverResponse);
			}
		});
	}
	
	/**
	 * On success the session token reaches onSuccess; getSession(token) then makes the calls that
	 * need it.
	 */
	public void login(String email, String password, final Callback<String> loginCallback)
	{
		// Only email and password are set; Gson leaves null fields out of the JSON by default, so
		// the body carries just those two.
		User user = new User();
		user.setEmail(email);
		user.setPassword(password);
		Request request = new Request.Builder()
				.url(buildURL(LOGIN_URL))
				.post(RequestBody.create(JSON, gson.toJson(user)))
				.build();
		okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e)
			{
				loginCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
			}
			
			@Override
			public void onResponse(Response serverLoginResponse) throws IOException
			{
				// string() reads the whole body and closes it; the text is then parsed separately
				// by code, by message and by the success branch.
				String loginResponse = serverLoginResponse.body().string();
				int code = code(loginResponse);
				String message = message(loginResponse);
				if(code == 0){
					// The token is taken from result.token in the envelope.
					loginCallback.onSuccess(new JsonParser().parse(loginResponse).getAsJsonObject().getAsJsonObject(RESULT).get(TOKEN).getAsString());
				}else{
					loginCallback.onFailure(message, code);
				}
			}
		});
	}
	
	public void convertCurrency(double amount, Enum from, Enum to, final Callback<Double> convertCurrencyCallback)
	{
		// Each replace swaps every occurrence of its placeholder; e.g. amount 12.5 with enums
		// whose toString are A and B gives the base followed by /currency/convert/12.5/A/B.
		// Double.toString writes 12 as 12.0 and 10000000 as 1.0E7.
		final String updatedUrl = buildURL(CONVERT_CURRENCY)
				.replace(AMOUNT, Double.toString(amount))
				.replace(FROM, from.toString())
				.replace(TO, to.toString());
		
		Request request = new Request.Builder()
				.url(updatedUrl)
				.get()
				.build();
		
		okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e)
			{
				convertCurrencyCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
			}
			
			@Override
			public void onResponse(Response serverResponse) throws IOException
			{
				String convertResponse = serverResponse.body().string();
				int code = code(convertResponse);
				String message = message(convertResponse);
				if(code == 0){   // check if response is successful
					// The converted amount is result.value, read as a double.
					double number = new JsonParser().parse(convertResponse).getAsJsonObject().getAsJsonObject(RESULT).get(VALUE).getAsDouble();
					convertCurrencyCallback.onSuccess(number);
				}else{
					convertCurrencyCallback.onFailure(message, code);
				}
			}
		});
	}
	
	public void viewAccountTypes(AccountType.Query query, final Callback<List<AccountType>> accountTypesCallback)
	{
		
		Request request = new Request.Builder()
				.url(buildURL(ACCOUNT_TYPES_URL))
				.get()
				.build();
		
		okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e)
			{
				accountTypesCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
			}
			
			@Override
			public void onResponse(Response serverResponse) throws IOException
			{
				String accTypeResponse = serverResponse.body().string();
				int code = code(accTypeResponse);
				String message = message(accTypeResponse);
				if(code == 0){
					// result is an array here; it is turned back into text so Gson can map it with
					// the list type below.
					String accountTypeData = new JsonParser().parse(accTypeResponse).getAsJsonObject().getAsJsonArray(RESULT).toString();
					
					// The anonymous TypeToken subclass keeps the generic element type, which Gson
					// needs to build AccountType objects instead of generic maps.
					Type type = new TypeToken<List<AccountType>>(){}.getType();
					List<AccountType> accountDataInfo = gson.fromJson(accountTypeData, type);
					accountTypesCallback.onSuccess(accountDataInfo);
				}else{
					accountTypesCallback.onFailure(message, code);
				}
			}
		});
	}
	
	public void getExchangeRates(final Callback<Map> exchangeRatesCallback)
	{
		Request request = new Request.Builder()
				.url(buildURL(CURRENCY_RATES_URL))
				.get()
				.build();
		
		okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback(){
			@Override
			public void onFailure(Request request, IOException e)
			{
				exchangeRatesCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
			}
			
			@Override
			public void onResponse(Response serverResponse) throws IOException
			{
				final String exchangeResponse = serverResponse.body().string();
				int code = code(exchangeResponse);
				String message = message(exchangeResponse);
				if(code == 0){
					// result is a JSON object mapped to a HashMap of strings; Gson reads numeric
					// values as their text, so a rate of 1.5 arrives as the string "1.5".
					String exchangeRateInfo = new JsonParser().parse(exchangeResponse).getAsJsonObject().getAsJsonObject(RESULT).toString();
					Type type = new TypeToken<HashMap<String, String>>(){}.getType();
					
					HashMap<String,String> exchangeRates = gson.fromJson(exchangeRateInfo, type);
					exchangeRatesCallback.onSuccess(exchangeRates);
				}else{
					exchangeRatesCallback.onFailure(message, code);
				}
			}
		});
		
	}
	
	/**
	 * Inner class: each Session belongs to the Kudi that made it and uses that Kudi's client,
	 * Gson, base address and helpers. The token is fixed at creation and sent as HEADER_TOKEN on
	 * every request.
	 */
	public class Session
	{
		private String token;
		
		Session(String token)
		{
			this.token = token;
		}
		
		/**
		 * Ends the session on the server; it has no callback, so its outcome is not reported.
		 */
		public void logout()
		{
			// The POST has an empty JSON body; only the token header identifies the session to
			// end.
			Request request = new Request.Builder()
					.url(buildURL(LOGOUT_URL))
					.post(RequestBody.create(JSON, ""))
					.addHeader(HEADER_TOKEN, token)
					.build();
			
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
				}
				
				@Override
				public void onResponse(Response response) throws IOException
				{
					// The body is closed unread to release the connection, as string() does
					// elsewhere by reading to the end.
					response.body().close();
				}
			});
		}
		
		public void userProfile(final Callback<User> userProfileCallback)
		{
			Request request = new Request.Builder()
					.url(buildURL(USER_PROFILE_URL))
					.get()
					.addHeader(HEADER_TOKEN, token)
					.build();
			
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					userProfileCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response profileResponse) throws IOException
				{
					String userProfileInfo = profileResponse.body().string();
					int code = code(userProfileInfo);
					String message = message(userProfileInfo);
					if(code == 0){
						// result is mapped straight from its JsonObject to User, without the text
						// round trip used for arrays.
						User user =  gson.fromJson(new JsonParser().parse(userProfileInfo).getAsJsonObject().getAsJsonObject(RESULT),User.class);
						userProfileCallback.onSuccess(user);
					}else{
						userProfileCallback.onFailure(message, code);
					}
				}
			});
		}
		
		/**
		 * Only email and mobileNumber are set on the User that is sent.
		 */
		public void updateUserProfile(String email, Long mobileNumber, final Callback<User> userProfileCallback)
		{
			// Fields left null are dropped by Gson, so the PUT body carries only these two; the
			// result is read back as a User the same way userProfile does.
			User user = new User();
			user.setEmail(email);
			user.setMobileNumber(mobileNumber);
			Request request = new Request.Builder()
					.url(buildURL(USER_PROFILE_URL))
					.put(RequestBody.create(JSON, gson.toJson(user)))
					.addHeader(HEADER_TOKEN, token)
					.build();
			
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					userProfileCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response profileResponse) throws IOException
				{
					String userProfileInfo = profileResponse.body().string();
					int code = code(userProfileInfo);
					String message = message(userProfileInfo);
					if(code == 0){
						User user = gson.fromJson(new JsonParser().parse(userProfileInfo).getAsJsonObject().getAsJsonObject(RESULT),User.class);
						userProfileCallback.onSuccess(user);
					}else{
						userProfileCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void createAccount(Account account, final Callback<Long> createAccountCallback)
		{
			Request request = new Request.Builder()
					.url(buildURL(ACCOUNT_URL))
					.post(RequestBody.create(JSON, gson.toJson(account)))
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					createAccountCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						// The new account's number is result.accountNumber, read as a long.
						Long accountNumber = new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT).get(ACCOUNT_NUMBER).getAsLong();
						createAccountCallback.onSuccess(accountNumber);
					}else{
						createAccountCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void viewAccount(final Long accountNumber, final Callback<Account> viewAccountCallback)
		{
			// ACCOUNT_URL plus the literal segment /accountNumber, whose text is then replaced by
			// the number; e.g. 42 gives the base followed by /accounts/42. replace acts on every
			// occurrence of that text in the whole built string.
			final String updatedUrl = buildURL(ACCOUNT_URL.concat("/accountNumber")).replace(ACCOUNT_NUMBER,  Long.toString(accountNumber));
			Request request = new Request.Builder()
					.url(updatedUrl)
					.get()
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					viewAccountCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						Account account = gson.fromJson(new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT), Account.class);
						viewAccountCallback.onSuccess(account);
					}else{
						viewAccountCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void viewAccountList(Account.Query accountQuery, final Callback<List<Account.View>> viewAccountListCallback)
		{

			Request request = new Request.Builder()
					.url(buildMultipleAccountUrl(accountQuery))
					.addHeader(HEADER_TOKEN, token)
					.get()
					.build();
			
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					viewAccountListCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String multipleAccDataInfo = serverResponse.body().string();
					int code = code(multipleAccDataInfo);
					String message = message(multipleAccDataInfo);
					if(code == 0){
						// result is an array of account views, mapped through a list type as in
						// viewAccountTypes.
						String accountData = new JsonParser().parse(multipleAccDataInfo).getAsJsonObject().getAsJsonArray(RESULT).toString();
						Type type = new TypeToken<List<Account.View>>(){}.getType();
						
						List<Account.View> accountDataInfo = gson.fromJson(accountData, type);
						viewAccountListCallback.onSuccess(accountDataInfo);
					}else{
						viewAccountListCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void createTransaction(final Transaction.SimpleRequest simpleRequest, final Callback<Long> createTransactionCallback)
		{
			Request request = new Request.Builder()
					.url(buildURL(TRANSACTION_URL))
					.post(RequestBody.create(JSON, gson.toJson(simpleRequest)))
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					createTransactionCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						// result.id holds the new transaction's id.
						Long transactionId = new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT).get(TRANSACTION_ID).getAsLong();
						createTransactionCallback.onSuccess(transactionId);
					}else{
						createTransactionCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void createBatchTransaction(final Transaction.BatchRequest batchRequest, final Callback<Long> batchRequestCallback)
		{
			Request request = new Request.Builder()
					.url(buildURL(BATCH_TRANSACTION_URL))
					.post(RequestBody.create(JSON, gson.toJson(batchRequest)))
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					batchRequestCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						// The batch's id comes from result.id, the same key used for single
						// transactions.
						Long batchId = new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT).get(BATCH_ID).getAsLong();
						batchRequestCallback.onSuccess(batchId);
					}else{
						batchRequestCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void viewTransaction(final Long transactionId, final Callback<Transaction> viewTransactionCallback)
		{
			// The id is appended as a path segment: 7 gives the base followed by /transactions/7.
			String updatedUrl = buildURL(TRANSACTION_URL).concat("/"+transactionId);
			Request request = new Request.Builder()
					.url(updatedUrl)
					.get()
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					viewTransactionCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						Transaction transaction = gson.fromJson(new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT), Transaction.class);
						viewTransactionCallback.onSuccess(transaction);
					}else{
						viewTransactionCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void viewTransactionList(Transaction.Query query, final Callback<List<Transaction>> viewTransactionListCallback)
		{
			Request request = new Request.Builder()
					.url(buildMultipleTransactionUrl(query))
					.get()
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					viewTransactionListCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						String multiTransactResponse = new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonArray(RESULT).toString();
						Type type = new TypeToken<List<Transaction>>(){}.getType();
						List<Transaction> multiTransactDataInfo = gson.fromJson(multiTransactResponse, type);
						viewTransactionListCallback.onSuccess(multiTransactDataInfo);
					}else{
						viewTransactionListCallback.onFailure(message, code);
					}
				}
			});
		}
		
		/**
		 * On success the new schedule's id reaches onSuccess.
		 */
		public void scheduleTransaction(Schedule schedule, final Callback<Integer> scheduleCallback)
		{
			Request request = new Request.Builder()
					.url(buildURL(SCHEDULE_TRANSACTION_URL))
					.post(RequestBody.create(JSON, gson.toJson(schedule)))
					.addHeader(HEADER_TOKEN, token)
					.build();
			
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					scheduleCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response response) throws IOException
				{
					String serverResponseData = response.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						// The schedule id is read from result.id as an int, unlike the long ids of
						// transactions and batches.
						Integer scheduleId = new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT).get(TRANSACTION_ID).getAsInt();
						scheduleCallback.onSuccess(scheduleId);
					}else{
						scheduleCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void scheduleBatchTransactions(final List<Schedule> schedules, final Callback<Long> batchScheduleCallback)
		{
			Request request = new Request.Builder()
					.url(buildURL(SCHEDULE_BATCH_TRANSACTION_URL))
					.post(RequestBody.create(JSON, gson.toJson(schedules)))
					.addHeader(HEADER_TOKEN, token)
					.build();
			
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					batchScheduleCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						Long batchId = new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT).get(BATCH_ID).getAsLong();
						batchScheduleCallback.onSuccess(batchId);
					}else{
						batchScheduleCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void viewScheduledTransaction(final long id, final Callback<Schedule> scheduleCallback)
		{
			Request request = new Request.Builder()
					.url(buildURL(SCHEDULE_TRANSACTION_URL).concat("/" + id))
					.get()
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					scheduleCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						Schedule schedule = gson.fromJson(new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonObject(RESULT), Schedule.class);
						scheduleCallback.onSuccess(schedule);
					}else{
						scheduleCallback.onFailure(message, code);
					}
				}
			});
		}
		
		public void viewScheduledTransactionList(final Callback<List<Schedule>> listCallback)
		{
			// A GET to the same path scheduleTransaction posts to, with the result read as an
			// array.
			Request request = new Request.Builder()
					.url(buildURL(SCHEDULE_TRANSACTION_URL))
					.get()
					.addHeader(HEADER_TOKEN, token)
					.build();
			okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e)
				{
					listCallback.onFailure(NETWORK_ERROR, STATUS_NETWORK_ERROR);
				}
				
				@Override
				public void onResponse(Response serverResponse) throws IOException
				{
					String serverResponseData = serverResponse.body().string();
					int code = code(serverResponseData);
					String message = message(serverResponseData);
					if(code == 0){
						String scheduleData = new JsonParser().parse(serverResponseData).getAsJsonObject().getAsJsonArray(RESULT).toString();
						Type type = new TypeToken<List<Schedule>>(){}.getType();
						List<Schedule> schedules = gson.fromJson(scheduleData, type);
						listCallback.onSuccess(schedules);
					}else{
						listCallback.onFailure(message, code);
					}
				}
			});
		}
	}
	
	/**
	 * Most handlers call this first; the envelope's code picks the branch, with 0 meaning success
	 * and any other value passed to onFailure as given.
	 */
	private int code(String jsonResponse)
	{
		return new JsonParser().parse(jsonResponse).getAsJsonObject().get("code").getAsInt();
	}
	
	private String message(String jsonResponse)
	{
		// Gson reads the JSON string as its text, with escapes undone and inner quotes kept.
		return gson.fromJson(new JsonParser().parse(jsonResponse).getAsJsonObject().get("message"), String.class);
	}
	
	/**
	 * Plain concatenation with no separator added, so each path must start with a slash and the
	 * base must not end with one.
	 */
	private String buildURL(String path)
	{
		return apiBase.concat(path);
	}
	
	/**
	 * Unset filters are 0 here, so a filter equal to 0 is never sent. E.g. type id 3 and minimum
	 * balance 0 give the base followed by /accounts?accountTypeId=3. Each step builds a new
	 * immutable HttpUrl, and setQueryParameter replaces any earlier value of the same name.
	 */
	private HttpUrl buildMultipleAccountUrl(Account.Query accountQuery)
	{
		HttpUrl url = HttpUrl.parse(buildURL(ACCOUNT_URL));


		if(accountQuery.getAccountTypeId() != 0){
			url = url.newBuilder().setQueryParameter("accountTypeId", Long.toString(accountQuery.getAccountTypeId())).build();
		}
		
		if(accountQuery.getMinimumBalance() != 0){
			// Double.toString writes a balance of 50 as 50.0.
			url = url.newBuilder().setQueryParameter("minimumBalance", Double.toString(accountQuery.getMinimumBalance())).build();
		}

		return url;
	}
	
	/**
	 * Each field that is set adds one parameter, in the order below: numeric fields are skipped at
	 * 0, event and state at null. E.g. account 5, limit 20 and offset 0 give the base followed by
	 * /transactions?account=5&limit=20.
	 */
	private HttpUrl buildMultipleTransactionUrl(Transaction.Query transactionQuery)
	{
		HttpUrl url = HttpUrl.parse(buildURL(TRANSACTION_URL));
		
		if(transactionQuery.getAccount() != 0){
			url = url.newBuilder().setQueryParameter("account", Long.toString(transactionQuery.getAccount())).build();
		}
		
		if(transactionQuery.getEvent() != null){
			// Event and state are sent as their toString text.
			url = url.newBuilder().setQueryParameter("event", transactionQuery.getEvent().toString()).build();
		}

		if(transactionQuery.getState() != null){
			url = url.newBuilder().setQueryParameter("state", transactionQuery.getState().toString()).build();
		}

		// from and to are sent as whole numbers; 0 leaves the parameter out.
		if(transactionQuery.getFrom() != 0){
			url = url.newBuilder().setQueryParameter("from", Long.toString(transactionQuery.getFrom())).build();
		}

		if(transactionQuery.getTo() != 0){
			url = url.newBuilder().setQueryParameter("to", Long.toString(transactionQuery.getTo())).build();
		}

		if(transactionQuery.getLimit() != 0){
			url = url.newBuilder().setQueryParameter("limit", Long.toString(transactionQuery.getLimit())).build();
		}

		if(transactionQuery.getOffset() != 0){
			url = url.newBuilder().setQueryParameter("offset", Long.toString(transactionQuery.getOffset())).build();
		}

		return url;
	}
}
