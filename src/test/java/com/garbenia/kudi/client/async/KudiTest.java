/*
 * Runs each client call against a WalletApiStub server started in-process on a free loopback port,
 * shared by all tests through the static server and kudi fields. Each test registers its own user
 * with a unique email from the USERS counter, then logs in to get a Kudi.Session. Calls go through
 * call or ok, which hand an Outcome callback to the client and block on its latch until onSuccess
 * or onFailure fires. ok also asserts success and returns the data, while call returns the Outcome
 * so failure codes and messages can be checked. Server state persists between tests, so tests
 * depend on fresh users and accounts rather than on an empty store.
 */
package com.garbenia.kudi.client.async;

import com.garbenia.kudi.domain.Account;
import com.garbenia.kudi.domain.AccountType;
import com.garbenia.kudi.domain.Currency;
import com.garbenia.kudi.domain.Period;
import com.garbenia.kudi.domain.Schedule;
import com.garbenia.kudi.domain.Transaction;
import com.garbenia.kudi.domain.User;
import com.garbenia.kudi.stubs.WalletApiStub;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each job of the client against the API server stand-in, started in-process on a free port. */
public class KudiTest
{
	/**
	 * Makes each registered email unique; the server keeps users for the whole class run and
	 * refuses an email that is already taken.
	 */
	private static final AtomicInteger USERS = new AtomicInteger();
	private static HttpServer server;
	private static Kudi kudi;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and the base URL is then built from the port
		// actually bound plus BASE_PATH.
		server = WalletApiStub.start(0);
		kudi = Kudi.newInstance("http://localhost:" + server.getAddress().getPort() + WalletApiStub.BASE_PATH);
	}
	
	@AfterClass
	public static void stopServer()
	{
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
	
	@Test
	public void registerStoresTheUserWithoutPassword() throws Exception
	{
		Response response = (Response) ok(callback -> kudi.register(user("new@example.com", "secret"), callback));
		String body = response.body().string();
		// The raw JSON body is checked as text: code 0 and the email must be present, and the
		// password must be absent because the server answers with a copy that has no password.
		assertTrue(body, body.contains("\"code\":0") && body.contains("new@example.com") && !body.contains("secret"));
	}
	
	@Test
	public void logoutEndsTheSession() throws Exception
	{
		Kudi.Session session = login(register());
		// logout gets no callback here, so the test cannot wait for it; it polls userProfile below
		// until that stops succeeding or 10 seconds pass.
		session.logout();
		long deadline = System.currentTimeMillis() + 10000;
		Outcome<User> profile;
		do{
			profile = call(session::userProfile);
		}while(profile.code == 0 && System.currentTimeMillis() < deadline);
		// If the loop ended on the deadline with the profile still succeeding, the code is still 0
		// and this assertion fails.
		assertEquals(Kudi.STATUS_UNAUTHORIZED, profile.code);
	}
	
	@Test
	public void exchangeRatesAndConversionFollowTheRatesTable() throws Exception
	{
		// The values come back as strings, so they are compared and parsed as text.
		Map rates = ok(kudi::getExchangeRates);
		assertEquals(Currency.values().length, rates.size());
		assertEquals("1.0", rates.get("USD"));
		double value = ok(callback -> kudi.convertCurrency(24.3, Currency.EUR, Currency.GBP, callback));
		// The expected value is derived from the fetched rates rather than fixed numbers. With the
		// server's table (EUR 0.92, GBP 0.79 per USD), 24.3 * 0.79 / 0.92 gives about 20.866.
		double expected = 24.3 * Double.parseDouble((String) rates.get("GBP")) / Double.parseDouble((String) rates.get("EUR"));
		assertEquals(expected, value, 1e-9);
	}
	
	@Test
	public void viewAccountTypesListsTheTypes() throws Exception
	{
		List<AccountType> types = ok(callback -> kudi.viewAccountTypes(new AccountType.Query(), callback));
		// The server seeds exactly two types in order: Savings with id 1 and Current with id 2.
		assertEquals(2, types.size());
		assertEquals("Savings", types.get(0).getName());
	}
	
	@Test
	public void loginGivesTheSessionWhoseUserProfileIsTheRegisteredUser() throws Exception
	{
		String email = register();
		User user = ok(login(email)::userProfile);
		assertEquals(email, user.getEmail());
		// 5551234 is the number that register() sets on every test user.
		assertEquals(Long.valueOf(5551234L), user.getMobileNumber());
		assertNull(user.getPassword());
	}
	
	@Test
	public void updateUserProfileChangesEmailAndMobileNumber() throws Exception
	{
		Kudi.Session session = login(register());
		// The counter keeps the new email unique; a taken email would be refused with a
		// bad-request failure.
		User updated = ok(callback -> session.updateUserProfile("changed" + USERS.incrementAndGet() + "@example.com", 777L, callback));
		User user = ok(session::userProfile);
		assertEquals(updated.getEmail(), user.getEmail());
		assertTrue(user.getEmail().startsWith("changed"));
		assertEquals(Long.valueOf(777L), user.getMobileNumber());
	}
	
	@Test
	public void createAccountGivesNewAccountNumbers() throws Exception
	{
		Kudi.Session session = login(register());
		// Two identical requests must still get different numbers; the server hands out
		// consecutive numbers from its counter.
		assertFalse(account(session, 1L, 0).equals(account(session, 1L, 0)));
	}
	
	@Test
	public void viewAccountShowsTheStoredAccount() throws Exception
	{
		Kudi.Session session = login(register());
		// Type 2 is Current, which the assertions below check by name along with the opening
		// balance of 40.
		long number = account(session, 2L, 40);
		Account account = ok(callback -> session.viewAccount(number, callback));
		assertEquals(Long.valueOf(number), account.getAccountNumber());
		assertEquals("Current", account.getAccountType().getName());
		assertEquals(Account.State.ACTIVE, account.getState());
		assertEquals(40, account.getCurrentBalance(), 0);
	}
	
	@Test
	public void viewAccountListFilters() throws Exception
	{
		Kudi.Session session = login(register());
		// Balances are 10 (type 1), 500 (type 2) and 20 (type 2). Filtering on type 2 with a
		// minimum of 100 leaves only the 500 account.
		account(session, 1L, 10);
		long rich = account(session, 2L, 500);
		account(session, 2L, 20);
		Account.Query query = new Account.Query();
		query.setAccountTypeId(2L);
		query.setMinimumBalance(100);
		List<Account.View> accounts = ok(callback -> session.viewAccountList(query, callback));
		assertEquals(1, accounts.size());
		assertEquals(Long.valueOf(rich), accounts.get(0).getAccountNumber());
	}
	
	@Test
	public void createTransactionMovesTheMoneyOnlyWhenCovered() throws Exception
	{
		Kudi.Session session = login(register());
		long from = account(session, 1L, 100), to = account(session, 1L, 5);
		// Balances start at 100 and 5. Moving 30 completes, leaving 70 and 35, with 100 recorded
		// as the source's previous balance.
		long id = ok(callback -> session.createTransaction(transfer(from, to, 30), callback));
		// The Callback type is spelled out because the result is discarded, so T cannot be
		// inferred from an assignment. Moving 500 exceeds the remaining 70, so it is stored as
		// FAILED but the call itself still succeeds. No balance moves, so the last transaction
		// stays the first id.
		ok((Callback<Long> callback) -> session.createTransaction(transfer(from, to, 500), callback));
		Account source = ok(callback -> session.viewAccount(from, callback));
		assertEquals(70, source.getCurrentBalance(), 0);
		assertEquals(100, source.getPreviousBalance(), 0);
		assertEquals(Long.valueOf(id), source.getLastTransaction().getId());
		Account destination = ok(callback -> session.viewAccount(to, callback));
		assertEquals(35, destination.getCurrentBalance(), 0);
	}
	
	@Test
	public void createBatchTransactionRunsEveryLeg() throws Exception
	{
		Kudi.Session session = login(register());
		long from = account(session, 1L, 100), to = account(session, 1L, 0);
		Transaction.BatchRequest batch = new Transaction.BatchRequest();
		// Every leg is checked before any leg runs. The source balance goes from 100 to 75 and the
		// destination from 0 to 25, and each leg is tagged BATCH.
		batch.setTransactions(Arrays.asList(transfer(from, to, 10), transfer(from, to, 15)));
		ok((Callback<Long> callback) -> session.createBatchTransaction(batch, callback));
		Account destination = ok(callback -> session.viewAccount(to, callback));
		assertEquals(25, destination.getCurrentBalance(), 0);
		assertEquals(Transaction.Event.BATCH, destination.getLastTransaction().getEvent());
	}
	
	@Test
	public void viewTransactionShowsItsOutcome() throws Exception
	{
		Kudi.Session session = login(register());
		long from = account(session, 1L, 10), to = account(session, 1L, 0);
		// An amount of 50 exceeds the balance of 10, so the transaction is stored as FAILED. The
		// call still succeeds and returns an id that can be viewed.
		long id = ok(callback -> session.createTransaction(transfer(from, to, 50), callback));
		Transaction transaction = ok(callback -> session.viewTransaction(id, callback));
		assertEquals(Long.valueOf(from), transaction.getFrom());
		assertEquals(50, transaction.getAmount(), 0);
		assertEquals(Transaction.State.FAILED, transaction.getState());
		assertEquals(Transaction.Event.SINGLE, transaction.getEvent());
	}
	
	@Test
	public void viewTransactionListFilters() throws Exception
	{
		Kudi.Session session = login(register());
		long from = account(session, 1L, 100), to = account(session, 1L, 0), other = account(session, 1L, 0);
		ok((Callback<Long> callback) -> session.createTransaction(transfer(from, to, 1), callback));
		long id = ok(callback -> session.createTransaction(transfer(from, other, 2), callback));
		ok((Callback<Long> callback) -> session.createTransaction(transfer(from, to, 3), callback));
		Transaction.Query query = new Transaction.Query();
		// The account filter matches either side of a transfer. Combined with to=other, it leaves
		// only the 2-unit transfer out of the three.
		query.setAccount(from);
		query.setTo(other);
		List<Transaction> transactions = ok(callback -> session.viewTransactionList(query, callback));
		assertEquals(1, transactions.size());
		assertEquals(Long.valueOf(id), transactions.get(0).getId());
	}
	
	@Test
	public void scheduleTransactionIsStoredActive() throws Exception
	{
		Kudi.Session session = login(register());
		// Both accounts hold 0, which is allowed because the server only stores schedules and
		// never runs them.
		Schedule schedule = schedule(account(session, 1L, 0), account(session, 1L, 0), Period.MONTH);
		int id = ok(callback -> session.scheduleTransaction(schedule, callback));
		Schedule stored = ok(callback -> session.viewScheduledTransaction(id, callback));
		assertEquals(schedule.getAccountTo(), stored.getAccountTo());
		assertEquals(Period.MONTH, stored.getPeriod());
		assertTrue(stored.isActive());
	}
	
	@Test
	public void scheduleBatchTransactionsStoresEverySchedule() throws Exception
	{
		Kudi.Session session = login(register());
		long from = account(session, 1L, 0), to = account(session, 1L, 0);
		ok((Callback<Long> callback) -> session.scheduleBatchTransactions(Arrays.asList(schedule(from, to, Period.DAY), schedule(from, to, Period.WEEK)), callback));
		List<Schedule> schedules = ok(session::viewScheduledTransactionList);
		// The list holds only this user's schedules in insertion order, so WEEK is the second
		// entry.
		assertEquals(2, schedules.size());
		assertEquals(Period.WEEK, schedules.get(1).getPeriod());
	}
	
	@Test
	public void failuresReachOnFailure() throws Exception
	{
		Kudi.Session session = login(register());
		Account account = new Account();
		account.setAccountName("savings");
		account.setAccountTypeId(99L);
		// No account type has id 99, and the exact refusal message is relayed through onFailure.
		Outcome<Long> unknownType = call(callback -> session.createAccount(account, callback));
		assertEquals(Kudi.STATUS_BAD_REQUEST, unknownType.code);
		assertEquals("Unknown account type 99", unknownType.why);
		
		// The account belongs to a second, freshly registered user, so viewing it from this
		// session must be forbidden.
		long othersAccount = account(login(register()), 1L, 0);
		assertEquals(Kudi.STATUS_FORBIDDEN, KudiTest.<Account>call(callback -> session.viewAccount(othersAccount, callback)).code);
		// "877" was never issued by login, so every authenticated call with it is refused as
		// unauthorized.
		assertEquals(Kudi.STATUS_UNAUTHORIZED, call(kudi.getSession("877")::userProfile).code);
		assertEquals(Kudi.STATUS_UNAUTHORIZED, call(kudi.getSession("877")::viewScheduledTransactionList).code);
		long own = account(session, 1L, 10);
		// Both accounts exist and are owned by this user, so only the zero amount can trigger the
		// bad-request failure.
		assertEquals(Kudi.STATUS_BAD_REQUEST, KudiTest.<Long>call(callback -> session.createTransaction(transfer(own, own, 0), callback)).code);
		String email = register();
		assertEquals(Kudi.STATUS_UNAUTHORIZED, KudiTest.<String>call(callback -> kudi.login(email, "wrong", callback)).code);
		
		int closedPort;
		// Binding port 0 and then closing the socket yields a port that was just free and now has
		// no listener, so the client's connection is refused.
		try(ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		Outcome<Map> refused = call(Kudi.newInstance("http://localhost:" + closedPort + "/wallet/api/v1")::getExchangeRates);
		assertEquals(Kudi.STATUS_NETWORK_ERROR, refused.code);
		// A refused connection is reported with the client's own network-error code and message,
		// not a server code.
		assertEquals(Kudi.NETWORK_ERROR, refused.why);
	}
	
	private static String register() throws Exception
	{
		String email = "user" + USERS.incrementAndGet() + "@example.com";
		User user = user(email, "pw");
		user.setMobileNumber(5551234L);
		((Response) ok(callback -> kudi.register(user, callback))).body().close();
		return email;
	}
	
	private static Kudi.Session login(String email) throws Exception
	{
		// login's result is the session token, which getSession wraps into a Session.
		return kudi.getSession(ok(callback -> kudi.login(email, "pw", callback)));
	}
	
	private static Long account(Kudi.Session session, Long type, double openingBalance) throws Exception
	{
		Account account = new Account();
		account.setAccountName("account");
		account.setAccountTypeId(type);
		// The server keeps the posted current balance as the opening balance; it resets only the
		// number, state, previous balance and last transaction.
		account.setCurrentBalance(openingBalance);
		return ok(callback -> session.createAccount(account, callback));
	}
	
	private static User user(String email, String password)
	{
		User user = new User();
		user.setEmail(email);
		user.setPassword(password);
		return user;
	}
	
	private static Transaction.SimpleRequest transfer(long from, long to, double amount)
	{
		Transaction.SimpleRequest transfer = new Transaction.SimpleRequest();
		transfer.setFrom(from);
		transfer.setTo(to);
		transfer.setAmount(amount);
		return transfer;
	}
	
	private static Schedule schedule(long from, long to, Period period)
	{
		Schedule schedule = new Schedule();
		schedule.setAccountFrom(from);
		schedule.setAccountTo(to);
		schedule.setStartDate(new Date(0));
		schedule.setPeriod(period);
		return schedule;
	}
	
	/** Makes the call and waits for its one callback. */
	private static <T> Outcome<T> call(Consumer<Callback<T>> request) throws InterruptedException
	{
		Outcome<T> outcome = new Outcome<>();
		request.accept(outcome);
		// A bounded wait makes a missing callback fail the test instead of hanging it.
		assertTrue("no callback within 10 s", outcome.done.await(10, TimeUnit.SECONDS));
		return outcome;
	}
	
	private static <T> T ok(Consumer<Callback<T>> request) throws InterruptedException
	{
		Outcome<T> outcome = call(request);
		// A code of 0 means onSuccess ran; on failure the assertion message carries the reason
		// given.
		assertEquals("onFailure: " + outcome.why, 0, outcome.code);
		return outcome.data;
	}
	
	/**
	 * Records whichever callback fires and releases the latch, so the waiting test thread can read
	 * the result.
	 */
	private static class Outcome<T> implements Callback<T>
	{
		final CountDownLatch done = new CountDownLatch(1);
		volatile T data;
		volatile String why;
		/**
		 * -1 marks that no callback has run yet, distinct from 0 for success and from the failure
		 * codes.
		 */
		volatile int code = -1;
		
		@Override
		public void onSuccess(T data)
		{
			this.data = data;
			code = 0;
			// The fields are written before the latch is counted down, so a thread returning from
			// await sees them set.
			done.countDown();
		}
		
		@Override
		public void onFailure(String why, int code)
		{
			this.why = why;
			this.code = code;
			done.countDown();
		}
	}
}
