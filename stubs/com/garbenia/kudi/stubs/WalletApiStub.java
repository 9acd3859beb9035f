package com.garbenia.kudi.stubs;

import com.garbenia.kudi.domain.Account;
import com.garbenia.kudi.domain.AccountType;
import com.garbenia.kudi.domain.Currency;
import com.garbenia.kudi.domain.Schedule;
import com.garbenia.kudi.domain.Transaction;
import com.garbenia.kudi.domain.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in, not the real product: the in-memory stand-in for the wallet API server, for tries and
 * tests. It listens on localhost under BASE_PATH, on port 8080 or the port given as the first
 * argument (0 picks a free one), starts empty but for its rates and account types tables, and
 * answers every request with HTTP 200 and {"code", "message", "result"}; code 0 is success.
 */
public class WalletApiStub implements HttpHandler
{
	public static final String BASE_PATH = "/wallet/api/v1";
	private static final String HEADER_TOKEN = "X-Kudi-Token";
	private static final int UNAUTHORIZED = 1;
	private static final int BAD_REQUEST = 2;
	private static final int FORBIDDEN = 3;
	
	private final Gson gson = new Gson();
	/** Units of each currency that one USD buys. */
	private final Map<Currency, Double> rates = new EnumMap<>(Currency.class);
	private final List<AccountType> accountTypes = new ArrayList<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<Long, Account> accounts = new HashMap<>();
	private final Map<Long, User> accountOwners = new HashMap<>();
	private final Map<Long, Transaction> transactions = new LinkedHashMap<>();
	private final Map<Long, Schedule> schedules = new LinkedHashMap<>();
	private final Map<Long, User> scheduleOwners = new HashMap<>();
	private long nextAccountNumber = 1000000001L;
	private long nextTransactionId = 1;
	private long nextScheduleId = 1;
	private long nextBatchId = 1;
	
	public WalletApiStub()
	{
		rates.put(Currency.EUR, 0.92);
		rates.put(Currency.GBP, 0.79);
		rates.put(Currency.GHS, 15.5);
		rates.put(Currency.NGN, 1550.0);
		rates.put(Currency.USD, 1.0);
		rates.put(Currency.ZAR, 18.2);
		accountTypes.add(accountType(1L, "Savings"));
		accountTypes.add(accountType(2L, "Current"));
	}
	
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Wallet API stand-in on http://localhost:" + server.getAddress().getPort() + BASE_PATH);
	}
	
	/** Starts a new, empty stand-in; read the port from getAddress() and end it with stop(0). */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH, new WalletApiStub());
		server.start();
		return server;
	}
	
	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		JsonObject answer = new JsonObject();
		try
		{
			String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
			Object result = route(exchange.getRequestMethod() + " " + path, query(exchange.getRequestURI().getRawQuery()),
					exchange.getRequestHeaders().getFirst(HEADER_TOKEN), read(exchange.getRequestBody()));
			answer.addProperty("code", 0);
			answer.addProperty("message", "OK");
			if(result != null){
				answer.add("result", gson.toJsonTree(result));
			}
		}
		catch(Refusal refusal)
		{
			answer.addProperty("code", refusal.code);
			answer.addProperty("message", refusal.getMessage());
		}
		catch(IllegalArgumentException | JsonParseException e)
		{
			answer.addProperty("code", BAD_REQUEST);
			answer.addProperty("message", "Bad request: " + e.getMessage());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
	
	private Object route(String call, Map<String, String> query, String token, String body)
	{
		if(call.equals("POST /register")){
			return register(gson.fromJson(body, User.class));
		}
		if(call.equals("POST /login")){
			return login(gson.fromJson(body, User.class));
		}
		if(call.equals("GET /currency/rates")){
			return rates;
		}
		if(call.startsWith("GET /currency/convert/")){
			String[] parts = call.split("/");   // "GET ", "currency", "convert", amount, from, to
			if(parts.length != 6){
				throw new Refusal(BAD_REQUEST, "Expected /currency/convert/{amount}/{from}/{to}");
			}
			double amount = Double.parseDouble(parts[3]);
			return Collections.singletonMap("value", amount * rates.get(Currency.valueOf(parts[5])) / rates.get(Currency.valueOf(parts[4])));
		}
		if(call.equals("GET /account-types")){
			return accountTypes;
		}
		
		User user = token == null ? null : sessions.get(token);
		if(user == null){
			throw new Refusal(UNAUTHORIZED, "Unknown or missing session token");
		}
		if(call.equals("POST /logout")){
			sessions.remove(token);
			return null;
		}
		if(call.equals("GET /me")){
			return withoutPassword(user);
		}
		if(call.equals("PUT /me")){
			return updateUser(user, gson.fromJson(body, User.class));
		}
		if(call.equals("POST /accounts")){
			return createAccount(user, gson.fromJson(body, Account.class));
		}
		if(call.equals("GET /accounts")){
			return accountList(user, query);
		}
		if(call.startsWith("GET /accounts/")){
			return ownAccount(user, Long.valueOf(call.substring("GET /accounts/".length())));
		}
		if(call.equals("POST /transactions")){
			Transaction.SimpleRequest transfer = gson.fromJson(body, Transaction.SimpleRequest.class);
			checkTransfer(user, transfer);
			return Collections.singletonMap("id", transfer(transfer, Transaction.Event.SINGLE).getId());
		}
		if(call.equals("POST /transactions/batch")){
			return batchTransfer(user, gson.fromJson(body, Transaction.BatchRequest.class));
		}
		if(call.equals("GET /transactions")){
			return transactionList(user, query);
		}
		if(call.equals("POST /transactions/schedule")){
			Schedule schedule = gson.fromJson(body, Schedule.class);
			checkSchedule(user, schedule);
			return Collections.singletonMap("id", storeSchedule(user, schedule));
		}
		if(call.equals("POST /transactions/schedule/batch")){
			return scheduleBatch(user, gson.fromJson(body, Schedule[].class));
		}
		if(call.equals("GET /transactions/schedule")){
			List<Schedule> own = new ArrayList<>();
			for(Map.Entry<Long, Schedule> entry : schedules.entrySet()){
				if(scheduleOwners.get(entry.getKey()) == user){
					own.add(entry.getValue());
				}
			}
			return own;
		}
		if(call.startsWith("GET /transactions/schedule/")){
			Long id = Long.valueOf(call.substring("GET /transactions/schedule/".length()));
			if(!schedules.containsKey(id)){
				throw new Refusal(BAD_REQUEST, "Unknown schedule " + id);
			}
			if(scheduleOwners.get(id) != user){
				throw new Refusal(FORBIDDEN, "Schedule " + id + " is not yours");
			}
			return schedules.get(id);
		}
		if(call.startsWith("GET /transactions/")){
			Transaction transaction = transactions.get(Long.valueOf(call.substring("GET /transactions/".length())));
			if(transaction == null){
				throw new Refusal(BAD_REQUEST, "Unknown transaction");
			}
			if(!isOwn(user, transaction)){
				throw new Refusal(FORBIDDEN, "Transaction " + transaction.getId() + " is not yours");
			}
			return transaction;
		}
		throw new Refusal(BAD_REQUEST, "No such call: " + call);
	}
	
	private User register(User user)
	{
		if(user == null || isBlank(user.getEmail()) || isBlank(user.getPassword())){
			throw new Refusal(BAD_REQUEST, "email and password are required");
		}
		checkEmailFree(user.getEmail());
		users.add(user);
		return withoutPassword(user);
	}
	
	private Map<String, String> login(User credentials)
	{
		for(User user : users){
			if(credentials != null && user.getEmail().equals(credentials.getEmail()) && user.getPassword().equals(credentials.getPassword())){
				String token = UUID.randomUUID().toString();
				sessions.put(token, user);
				return Collections.singletonMap("token", token);
			}
		}
		throw new Refusal(UNAUTHORIZED, "Wrong email or password");
	}
	
	private User updateUser(User user, User changes)
	{
		if(changes == null){
			throw new Refusal(BAD_REQUEST, "A user is required");
		}
		if(changes.getEmail() != null && !changes.getEmail().equals(user.getEmail())){
			checkEmailFree(changes.getEmail());
			user.setEmail(changes.getEmail());
		}
		if(changes.getMobileNumber() != null){
			user.setMobileNumber(changes.getMobileNumber());
		}
		return withoutPassword(user);
	}
	
	private Map<String, Long> createAccount(User user, Account account)
	{
		if(account == null || isBlank(account.getAccountName())){
			throw new Refusal(BAD_REQUEST, "accountName is required");
		}
		for(AccountType type : accountTypes){
			if(type.getId().equals(account.getAccountTypeId())){
				account.setAccountType(type);
			}
		}
		if(account.getAccountType() == null){
			throw new Refusal(BAD_REQUEST, "Unknown account type " + account.getAccountTypeId());
		}
		account.setAccountNumber(nextAccountNumber++);
		account.setState(Account.State.ACTIVE);
		account.setPreviousBalance(0);
		account.setLastTransaction(null);
		accounts.put(account.getAccountNumber(), account);
		accountOwners.put(account.getAccountNumber(), user);
		return Collections.singletonMap("accountNumber", account.getAccountNumber());
	}
	
	private List<Account> accountList(User user, Map<String, String> query)
	{
		List<Account> found = new ArrayList<>();
		for(Account account : accounts.values()){
			if(accountOwners.get(account.getAccountNumber()) == user
					&& keeps(query, "accountTypeId", account.getAccountTypeId())
					&& (!query.containsKey("minimumBalance") || account.getCurrentBalance() >= Double.parseDouble(query.get("minimumBalance")))){
				found.add(account);
			}
		}
		return found;
	}
	
	private Map<String, Long> batchTransfer(User user, Transaction.BatchRequest batch)
	{
		if(batch == null || batch.getTransactions() == null || batch.getTransactions().isEmpty()){
			throw new Refusal(BAD_REQUEST, "transactions are required");
		}
		for(Transaction.SimpleRequest transfer : batch.getTransactions()){
			checkTransfer(user, transfer);
		}
		for(Transaction.SimpleRequest transfer : batch.getTransactions()){
			transfer(transfer, Transaction.Event.BATCH);
		}
		return Collections.singletonMap("id", nextBatchId++);
	}
	
	private void checkTransfer(User user, Transaction.SimpleRequest transfer)
	{
		if(transfer == null){
			throw new Refusal(BAD_REQUEST, "A transaction is required");
		}
		ownAccount(user, transfer.getFrom());
		account(transfer.getTo());
		if(!(transfer.getAmount() > 0)){
			throw new Refusal(BAD_REQUEST, "amount must be above 0");
		}
	}
	
	/** Moves the money if the source account covers it, else stores the transaction as FAILED. */
	private Transaction transfer(Transaction.SimpleRequest transfer, Transaction.Event event)
	{
		Transaction transaction = new Transaction();
		transaction.setId(nextTransactionId++);
		transaction.setFrom(transfer.getFrom());
		transaction.setTo(transfer.getTo());
		transaction.setAmount(transfer.getAmount());
		transaction.setEvent(event);
		Account from = accounts.get(transfer.getFrom());
		if(from.getCurrentBalance() >= transfer.getAmount()){
			transaction.setState(Transaction.State.COMPLETED);
			move(from, -transfer.getAmount(), transaction);
			move(accounts.get(transfer.getTo()), transfer.getAmount(), transaction);
		}else{
			transaction.setState(Transaction.State.FAILED);
		}
		transactions.put(transaction.getId(), transaction);
		return transaction;
	}
	
	private static void move(Account account, double amount, Transaction transaction)
	{
		account.setPreviousBalance(account.getCurrentBalance());
		account.setCurrentBalance(account.getCurrentBalance() + amount);
		account.setLastTransaction(transaction);
	}
	
	private List<Transaction> transactionList(User user, Map<String, String> query)
	{
		List<Transaction> found = new ArrayList<>();
		for(Transaction t : transactions.values()){
			if(isOwn(user, t) && keeps(query, "account", t.getFrom(), t.getTo()) && keeps(query, "from", t.getFrom())
					&& keeps(query, "to", t.getTo()) && keeps(query, "event", t.getEvent()) && keeps(query, "state", t.getState())){
				found.add(t);
			}
		}
		int offset = Math.min(found.size(), query.containsKey("offset") ? Math.max(0, Integer.parseInt(query.get("offset"))) : 0);
		int limit = query.containsKey("limit") ? Math.max(0, Integer.parseInt(query.get("limit"))) : found.size();
		return found.subList(offset, Math.min(found.size(), offset + limit));
	}
	
	private void checkSchedule(User user, Schedule schedule)
	{
		if(schedule == null){
			throw new Refusal(BAD_REQUEST, "A schedule is required");
		}
		ownAccount(user, schedule.getAccountFrom());
		account(schedule.getAccountTo());
		if(schedule.getStartDate() == null || schedule.getPeriod() == null){
			throw new Refusal(BAD_REQUEST, "startDate and period are required");
		}
	}
	
	/** Stored as active; the stand-in does not run schedules. */
	private long storeSchedule(User user, Schedule schedule)
	{
		schedule.setActive(true);
		long id = nextScheduleId++;
		schedules.put(id, schedule);
		scheduleOwners.put(id, user);
		return id;
	}
	
	private Map<String, Long> scheduleBatch(User user, Schedule[] batch)
	{
		if(batch == null || batch.length == 0){
			throw new Refusal(BAD_REQUEST, "schedules are required");
		}
		for(Schedule schedule : batch){
			checkSchedule(user, schedule);
		}
		for(Schedule schedule : batch){
			storeSchedule(user, schedule);
		}
		return Collections.singletonMap("id", nextBatchId++);
	}
	
	private Account account(Long number)
	{
		Account account = accounts.get(number);
		if(account == null){
			throw new Refusal(BAD_REQUEST, "Unknown account " + number);
		}
		return account;
	}
	
	private Account ownAccount(User user, Long number)
	{
		Account account = account(number);
		if(accountOwners.get(number) != user){
			throw new Refusal(FORBIDDEN, "Account " + number + " is not yours");
		}
		return account;
	}
	
	private boolean isOwn(User user, Transaction transaction)
	{
		return accountOwners.get(transaction.getFrom()) == user || accountOwners.get(transaction.getTo()) == user;
	}
	
	private void checkEmailFree(String email)
	{
		for(User other : users){
			if(other.getEmail().equals(email)){
				throw new Refusal(BAD_REQUEST, "email " + email + " is taken");
			}
		}
	}
	
	/** True when the query lacks the parameter, or when one of the values has its text. */
	private static boolean keeps(Map<String, String> query, String parameter, Object... values)
	{
		return !query.containsKey(parameter) || Arrays.stream(values).anyMatch(value -> String.valueOf(value).equals(query.get(parameter)));
	}
	
	private static User withoutPassword(User user)
	{
		User copy = new User();
		copy.setEmail(user.getEmail());
		copy.setMobileNumber(user.getMobileNumber());
		return copy;
	}
	
	private static AccountType accountType(Long id, String name)
	{
		AccountType type = new AccountType();
		type.setId(id);
		type.setName(name);
		return type;
	}
	
	private static boolean isBlank(String text)
	{
		return text == null || text.trim().isEmpty();
	}
	
	private static Map<String, String> query(String rawQuery) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		if(rawQuery != null){
			for(String pair : rawQuery.split("&")){
				String[] nameAndValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
			}
		}
		return query;
	}
	
	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = in.read(buffer)) > 0; ){
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
	
	/** A failure answer: its code and message go back to the client, with no result. */
	private static class Refusal extends RuntimeException
	{
		final int code;
		
		Refusal(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}
}
