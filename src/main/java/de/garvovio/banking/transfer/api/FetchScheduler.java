package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;
import de.garvovio.util.HexTool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Runs the fetch schedulers: each stored scheduler is planned at its next time of day, fetches its
 * order types from the bank through EBICS, stores every download as a {@link Fetch} and hands it
 * to the registered post-processing classes.
 * <p>
 * A scheduler's order-or-file type is either an order type or BTF string, or the name of a
 * {@link PreScheduler} class that supplies the order types and the date range.
 */
public final class FetchScheduler {

	private static final int POOL_SIZE = 4;

	private static final List<Class<? extends Processing>> POST_PROCESSING = new CopyOnWriteArrayList<>();

	private static final Map<Integer, ScheduledFuture<List<Fetch>>> PLANNED = new ConcurrentHashMap<>();

	private static volatile ScheduledThreadPoolExecutor executor = newExecutor();

	/** The worker supplier of the latest plan, used again by {@link #reset()}. */
	private static volatile Function<BankUser, EbicsWorker> lastWorkerSupplier;

	private FetchScheduler() {
	}

	private static ScheduledThreadPoolExecutor newExecutor() {
		ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(POOL_SIZE, r -> {
			Thread t = new Thread(r, "FetchScheduler");
			t.setDaemon(true);
			return t;
		});
		e.setRemoveOnCancelPolicy(true);
		return e;
	}

	/**
	 * Registers a post-processing class; it is instantiated through its no-argument constructor
	 * for every fetched file. A class is registered only once.
	 */
	public static void addPostProcessing(Class<? extends Processing> processing) {
		if (!POST_PROCESSING.contains(processing)) {
			POST_PROCESSING.add(processing);
		}
	}

	/**
	 * Plans the scheduler at its next time, replacing an earlier plan of it. After each run it is
	 * planned again. A scheduler without a next time is only removed.
	 */
	public static void fetch(final Scheduler scheduler, final Function<BankUser, EbicsWorker> workerSupplier) {
		final Integer id = scheduler.getId();
		lastWorkerSupplier = workerSupplier;
		remove(id);
		final Date next = nextTime(scheduler, new Date());
		if (next == null || id == null) {
			return;
		}
		long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
		ScheduledFuture<List<Fetch>> future = executor.schedule(() -> {
			List<Fetch> result = Collections.emptyList();
			Scheduler current = Scheduler.findById(id);
			if (current == null) {
				PLANNED.remove(id);
				return result;
			}
			try {
				assignActiveBankUser(current);
				BankUser bankUser = current.getBankUser();
				result = doFetch(current, bankUser == null ? null : workerSupplier.apply(bankUser));
			} catch (RuntimeException e) {
				Util.logger.logError("Scheduled fetch " + id + " failed", e);
			} finally {
				fetch(current, workerSupplier);
			}
			return result;
		}, delay, TimeUnit.MILLISECONDS);
		PLANNED.put(id, future);
	}

	/**
	 * Fetches at once for the scheduler, which need not be stored.
	 */
	public static ScheduledFuture<List<Fetch>> fetchNow(final Scheduler scheduler, final EbicsWorker worker) {
		return executor.schedule(() -> doFetch(scheduler, worker), 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Fetches once after the delay. With register set, the planned fetch is kept under the
	 * scheduler's id until it ran, so {@link #nextFetch(int)} reports it.
	 */
	public static ScheduledFuture<List<Fetch>> fetchWithDelay(final Scheduler scheduler, final Function<BankUser, EbicsWorker> workerSupplier,
			long delay, TimeUnit unit, boolean register) {
		final Integer id = scheduler.getId();
		final AtomicReference<ScheduledFuture<List<Fetch>>> self = new AtomicReference<>();
		ScheduledFuture<List<Fetch>> future = executor.schedule(() -> {
			try {
				BankUser bankUser = scheduler.getBankUser();
				return doFetch(scheduler, bankUser == null ? null : workerSupplier.apply(bankUser));
			} finally {
				if (register && id != null) {
					PLANNED.remove(id, self.get());
				}
			}
		}, delay, unit);
		if (register && id != null) {
			self.set(future);
			ScheduledFuture<List<Fetch>> old = PLANNED.put(id, future);
			if (old != null) {
				old.cancel(false);
			}
		}
		return future;
	}

	/**
	 * @return the time of the next planned fetch of the scheduler, or null if none is planned
	 */
	public static Date nextFetch(int schedulerId) {
		ScheduledFuture<List<Fetch>> f = PLANNED.get(schedulerId);
		if (f == null || f.isDone()) {
			return null;
		}
		return new Date(System.currentTimeMillis() + f.getDelay(TimeUnit.MILLISECONDS));
	}

	public static void remove(Integer schedulerId) {
		if (schedulerId == null) {
			return;
		}
		ScheduledFuture<List<Fetch>> f = PLANNED.remove(schedulerId);
		if (f != null) {
			f.cancel(false);
		}
	}

	/**
	 * Stops planning new fetches and waits for running ones.
	 */
	public static void shutdown(long timeout, TimeUnit unit) throws InterruptedException {
		ScheduledThreadPoolExecutor old = executor;
		for (ScheduledFuture<List<Fetch>> f : PLANNED.values()) {
			f.cancel(false);
		}
		PLANNED.clear();
		old.shutdown();
		old.awaitTermination(timeout, unit);
	}

	/**
	 * Drops all plans, waits for running fetches and plans every stored scheduler again.
	 */
	public static void reset() throws InterruptedException {
		shutdown(2, TimeUnit.MINUTES);
		executor = newExecutor();
		Function<BankUser, EbicsWorker> supplier = lastWorkerSupplier;
		if (supplier != null) {
			for (Scheduler s : Scheduler.findAll()) {
				fetch(s, supplier);
			}
		}
	}

	public static QueueStatistics getQueueStatistics() {
		ScheduledThreadPoolExecutor e = executor;
		return new QueueStatistics(e.getActiveCount(), e.getCompletedTaskCount(), e.getPoolSize(), e.getLargestPoolSize());
	}

	/**
	 * @return the order or file types the scheduler fetches
	 */
	public static Set<String> getOrderTypes(Scheduler scheduler) {
		PreScheduler pre = getPreScheduler(scheduler);
		if (pre != null) {
			Set<String> types = pre.getOrderOrFileTypes(scheduler);
			return types == null ? Collections.emptySet() : types;
		}
		String type = scheduler.getOrderOrFileType();
		return type == null || type.isEmpty() ? Collections.emptySet() : Collections.singleton(type);
	}

	static PreScheduler getPreScheduler(Scheduler scheduler) {
		String type = scheduler.getOrderOrFileType();
		if (type == null || !type.contains(".")) {
			return null;
		}
		try {
			Class<?> c = Class.forName(type);
			if (PreScheduler.class.isAssignableFrom(c)) {
				return (PreScheduler) c.getDeclaredConstructor().newInstance();
			}
		} catch (ReflectiveOperationException | LinkageError e) {
			Util.logger.logWarning("Unknown pre-scheduler " + type, e);
		}
		return null;
	}

	/**
	 * Keeps the scheduler's bank user when it is ready; otherwise takes the bank user of the
	 * scheduler's login user, or, without one, the first ready bank user of the bank that may fetch
	 * one of the scheduler's order types. A change is stored.
	 *
	 * @return the assigned bank user, or null if none is usable
	 */
	public static BankUser assignActiveBankUser(Scheduler scheduler) {
		BankUser current = scheduler.getBankUser();
		if (isUsable(current, scheduler)) {
			return current;
		}
		BankUser found = null;
		if (scheduler.getLoginUser() != null) {
			BankUser candidate = BankUser.findBankUser(scheduler.getBank(), scheduler.getLoginUser());
			if (isUsable(candidate, scheduler)) {
				found = candidate;
			}
		} else {
			for (BankUser candidate : BankUser.findActiveBankUsersForBank(scheduler.getBank())) {
				if (isUsable(candidate, scheduler)) {
					found = candidate;
					break;
				}
			}
		}
		if (found != null) {
			scheduler.setBankUser(found);
			scheduler.setLoginUser(found.getUser());
			if (scheduler.getId() != null && scheduler.getId() > 0) {
				scheduler.save();
			}
		}
		return found;
	}

	private static boolean isUsable(BankUser bankUser, Scheduler scheduler) {
		if (bankUser == null || bankUser.isDeactivated() || !BankUtils.isReady(bankUser)) {
			return false;
		}
		Set<String> types = getOrderTypes(scheduler);
		if (types.isEmpty()) {
			return true;
		}
		for (String t : types) {
			if (Util.hasFetchPermission(bankUser, t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches every order type of the scheduler and post-processes each download. An order type
	 * without new data is skipped. Errors are stored on a stored scheduler; after a run without
	 * errors in which the bank user could fetch every type the pre-scheduler is told today's date.
	 */
	static List<Fetch> doFetch(Scheduler scheduler, EbicsWorker worker) {
		List<Fetch> result = new ArrayList<>();
		StringBuilder errors = new StringBuilder();
		BankUser bankUser = scheduler.getBankUser();
		if (worker == null || bankUser == null) {
			errors.append("No usable bank user for fetching ").append(scheduler.getOrderOrFileType());
		} else {
			PreScheduler pre = getPreScheduler(scheduler);
			if (pre instanceof RunnableFetchScheduler) {
				try {
					((RunnableFetchScheduler) pre).run(worker, scheduler);
				} catch (RuntimeException e) {
					Util.logger.logError("Fetch of " + scheduler.getOrderOrFileType() + " failed", e);
					errors.append(e.getMessage());
				}
			} else {
				YYMMDD from = pre != null ? pre.getFromDate(scheduler) : null;
				YYMMDD to = pre != null ? pre.getToDate(scheduler) : null;
				boolean skipped = false;
				for (String type : getOrderTypes(scheduler)) {
					if (!Util.hasFetchPermission(bankUser, type)) {
						Util.logger.logWarning("Bank user " + bankUser.getId() + " may not fetch " + type);
						skipped = true;
						continue;
					}
					try {
						Fetch f = fetchFileFromBank(bankUser, worker, type, from, to);
						result.add(f);
						doPostProcessing(f, scheduler, bankUser.getUser());
					} catch (NoDownloadDataAvailableException e) {
						// nothing new at the bank
					} catch (Exception e) {
						Util.logger.logError("Fetch of " + type + " failed", e);
						if (errors.length() > 0) {
							errors.append('\n');
						}
						errors.append(type).append(": ").append(e.getMessage());
					}
				}
				// a type that could not be fetched keeps its last fetch date, so its next fetch starts there again
				if (errors.length() == 0 && !skipped && pre != null) {
					pre.setLastFetchDate(scheduler, new YYMMDD(System.currentTimeMillis()));
				}
			}
		}
		String error = errors.length() == 0 ? null : errors.toString();
		scheduler.setError(error);
		if (scheduler.getId() != null && scheduler.getId() > 0) {
			Scheduler stored = Scheduler.findById(scheduler.getId());
			if (stored != null) {
				stored.setError(error);
				stored.setLastFetch(new Timestamp(System.currentTimeMillis()));
				stored.save();
			}
		}
		return result;
	}

	/**
	 * Downloads one order type or BTF into the workspace and stores it as a fetched file.
	 *
	 * @throws NoDownloadDataAvailableException if the bank has no data
	 */
	public static Fetch fetchFileFromBank(BankUser bankUser, EbicsWorker worker, String orderOrFileType, YYMMDD from, YYMMDD to) throws Exception {
		boolean btf = BTFTranslator.isBTFString(orderOrFileType);
		String orderType = btf ? BTFTranslator.getFetchOrderTypeFromBTF(orderOrFileType) : orderOrFileType;
		if (orderType == null) {
			orderType = "BTD";
		}
		File dir = new File(WorkspaceFileSystem.FETCH_DIR, bankUser.getBank().getUniqueKey());
		// another fetch of the same bank may create it at the same time
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Failed to create directory for fetched files: " + dir.getAbsolutePath());
		}
		File file = File.createTempFile(orderType + "_", ".data", dir);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		long size;
		try (OutputStream encrypted = EncryptData.getInstance().openOutputStream(file);
				CountingOutputStream out = new CountingOutputStream(new DigestOutputStream(encrypted, md5))) {
			if (btf) {
				worker.fetchFile30(out, BTFTranslator.convertFrom(orderOrFileType), from, to);
			} else {
				worker.fetchFile(out, orderOrFileType, from, to);
			}
			out.flush();
			size = out.count;
		} catch (Exception e) {
			file.delete();
			throw e;
		}
		WorkspaceFile workspaceFile = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.DATA_FETCHED, file, size, HexTool.toHex(md5.digest()), null);
		Fetch fetch = new Fetch();
		fetch.setBank(bankUser.getBank());
		fetch.setFetched(new Timestamp(System.currentTimeMillis()));
		fetch.setFetchType(orderOrFileType);
		fetch.setOrderType(orderType);
		fetch.setFileType(btf ? orderOrFileType : null);
		fetch.setFile(workspaceFile);
		fetch.setFetcher(bankUser.getUser() != null ? bankUser.getUser().getName() : null);
		if (from != null) {
			fetch.setFromDate(new java.sql.Date(from.getTime()));
		}
		if (to != null) {
			fetch.setToDate(new java.sql.Date(to.getTime()));
		}
		fetch.save();
		return fetch;
	}

	/**
	 * Hands the fetched file to every registered post-processing: a {@link SchedulerProcessing}
	 * gets the scheduler, a {@link UserProcessing} the user, any other the file alone. A failing
	 * processing is logged, noted on the fetched file, and the next one still runs.
	 */
	public static void doPostProcessing(Fetch item, Scheduler scheduler, User user) {
		List<String> errors = new ArrayList<>();
		for (Class<? extends Processing> c : POST_PROCESSING) {
			try {
				Processing p = c.getDeclaredConstructor().newInstance();
				if (p instanceof SchedulerProcessing) {
					((SchedulerProcessing) p).doPostProcessing(item, scheduler);
				} else if (p instanceof UserProcessing) {
					((UserProcessing) p).doPostProcessing(item, user);
				} else {
					p.doPostProcessing(item);
				}
			} catch (Throwable t) {
				Util.logger.logError("Post-processing " + c.getSimpleName() + " of fetched file " + item.getId() + " failed", t);
				errors.add(t.getMessage() != null ? t.getMessage() : t.toString());
			}
		}
		if (!errors.isEmpty()) {
			item.setError(String.join("\n", errors));
			item.save();
		}
	}

	/**
	 * The next time after the given one at which the scheduler is due, or null if its fields name
	 * none within the next year. Months are 0-11. Without months, days are weekdays 1 (Sunday) to
	 * 7; with months, days of the month. Without an interval the hour and minute give one time a
	 * day; with an interval the hours are a range "from-to" stepped by the interval.
	 */
	static Date nextTime(Scheduler s, Date after) {
		boolean calendarDays = s.getMonth() != null && !s.getMonth().trim().isEmpty();
		Set<Integer> months = calendarDays ? parseList(s.getMonth()) : null;
		Set<Integer> days = s.getDays() == null || s.getDays().trim().isEmpty() ? null : parseList(s.getDays());
		TreeSet<Integer> minutesOfDay = new TreeSet<>();
		Scheduler.Interval interval = s.getInterval();
		int step = intervalMinutes(interval);
		try {
			if (step <= 0) {
				int hour = Integer.parseInt(s.getHour().trim());
				int minute = s.getMinute() == null || s.getMinute().trim().isEmpty() ? 0 : Integer.parseInt(s.getMinute().trim());
				minutesOfDay.add(hour * 60 + minute);
			} else {
				String[] fromTo = s.getHour().trim().split("-");
				int start = Integer.parseInt(fromTo[0].trim()) * 60;
				int end = (fromTo.length > 1 ? Integer.parseInt(fromTo[1].trim()) : 23) * 60;
				for (int m = start; m <= end; m += step) {
					minutesOfDay.add(m);
				}
			}
		} catch (RuntimeException e) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(after);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, 1);
		int firstMinute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		for (int day = 0; day < 400; day++) {
			boolean monthOk = months == null || months.contains(c.get(Calendar.MONTH));
			int dayValue = calendarDays ? c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_WEEK);
			if (monthOk && (days == null || days.contains(dayValue))) {
				Integer m = day == 0 ? minutesOfDay.ceiling(firstMinute) : minutesOfDay.first();
				if (m != null) {
					Calendar r = (Calendar) c.clone();
					r.set(Calendar.HOUR_OF_DAY, m / 60);
					r.set(Calendar.MINUTE, m % 60);
					return r.getTime();
				}
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return null;
	}

	private static int intervalMinutes(Scheduler.Interval interval) {
		if (interval == null) {
			return 0;
		}
		switch (interval) {
			case FIVE_MINUTES:
				return 5;
			case FIFTEEN_MINUTES:
				return 15;
			case THIRTY_MINUTES:
				return 30;
			case HOURLY:
				return 60;
			default:
				return 0;
		}
	}

	/** Parses "1,3-5" into {1,3,4,5}. */
	private static Set<Integer> parseList(String list) {
		Set<Integer> result = new LinkedHashSet<>();
		for (String part : list.split(",")) {
			part = part.trim();
			if (part.isEmpty()) {
				continue;
			}
			int dash = part.indexOf('-');
			if (dash > 0) {
				int from = Integer.parseInt(part.substring(0, dash).trim());
				int to = Integer.parseInt(part.substring(dash + 1).trim());
				for (int i = from; i <= to; i++) {
					result.add(i);
				}
			} else {
				result.add(Integer.parseInt(part));
			}
		}
		return result;
	}

	private static final class CountingOutputStream extends java.io.FilterOutputStream {
		long count;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}
	}

	/**
	 * Counters of the fetch thread pool. The text form is "active;completed;pool;largest".
	 */
	public record QueueStatistics(int activeCount, long completedTaskCount, int poolSize, int largestPoolSize) {

		public static QueueStatistics fromString(String s) {
			String[] p = s.trim().split(";");
			return new QueueStatistics(Integer.parseInt(p[0]), Long.parseLong(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
		}

		@Override
		public String toString() {
			return activeCount + ";" + completedTaskCount + ";" + poolSize + ";" + largestPoolSize;
		}
	}
}
