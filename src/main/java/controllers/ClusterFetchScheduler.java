package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.ClusterNode;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.transfer.api.FetchScheduler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import play.i18n.Messages;
import play.libs.ws.WSClient;
import play.libs.ws.WSRequest;
import play.libs.ws.WSResponse;

import views.Utils;

/**
 * This utility class is to provide cluster aware versions of the same methods as in
 * {@link de.garvovio.banking.transfer.api.FetchScheduler}.
 */
public class ClusterFetchScheduler {

  private final WSClient wsClient;

  public ClusterFetchScheduler(WSClient wsClient) {
    this.wsClient = wsClient;
  }

  /**
   * Immediately fetches data from the bank for the given schedulers.
   * @param ids The scheduler ids
   * @param messages The play messages, used to generate messages
   * @return a map which can be used to set flash values.
   */
  public Map<String, String> fetchNow(List<Integer> ids, final Messages messages) {
    int nSuccessful = 0;
    int nFailedNoUser = 0;
    int nFailedDeactivated = 0;
    int nFailedErrors = 0;
    Map<Integer, ScheduledFuture<List<Fetch>>> futures = new HashMap<>();
    HashMap<String, String> flashMap = new HashMap<>();
    StringBuilder errorMessages = new StringBuilder();
    for (int i : ids) {
      Scheduler scheduler = Scheduler.findById(i);
      // try to assign a BankUser
      if (FetchScheduler.assignActiveBankUser(scheduler) == null) {
        // update HTD for each created, not deactivated bank user until one can be assigned
        List<BankUser> iniBankUsers = BankUser.findForBankAndStates(scheduler.getBank(), new BankUser.UserState[] {BankUser.UserState.CREATED}).stream()
                .filter(u -> !u.isDeactivated())
                .collect(Collectors.toList());
        for (BankUser iniUser : iniBankUsers) {
          // try to assign a bank user after each update
          try {
            Future<Boolean> future = Banks.updateHTD(iniUser, null);
            future.get();
          }
          catch (InterruptedException | ExecutionException e) {
            // ignore any exceptions
            continue;
          }
          if (FetchScheduler.assignActiveBankUser(scheduler) != null) {
            break;
          }
        }
      }
      BankUser bankUser = scheduler.getBankUser();
      if (bankUser == null) {
        nFailedNoUser++;
      }
      else {
        if (!BankUtils.isReady(bankUser)) {
          nFailedDeactivated++;
        }
        else {
          // request fetch
          try {
            futures.put(scheduler.getId(), FetchScheduler.fetchNow(scheduler, EbicsUtil.getEbicsWorker(scheduler.getBankUser())));
          }
          catch (IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("An error occurred while trying to fetch data from bank", e);
            Utils.addToFlash(flashMap, "HTMLerror", messages.at("fetchschedule.error.fetched", Utils.getLocalizedMessage(e, messages)));
          }
        }
      }
    }
    // wait for results
    for (Integer schedulerId : futures.keySet()) {
      try {
        List<Fetch> result = futures.get(schedulerId).get();
        if (result == null || result.isEmpty()) {
          Scheduler s = Scheduler.findById(schedulerId);
          if (s.getError() != null) {
            errorMessages.append(s.getError());
            errorMessages.append("\n");
            nFailedErrors++;
          }
          else {
            // no new data received from bank
            nSuccessful++;
          }
        }
        else {
          nSuccessful++;
        }
      }
      catch (InterruptedException | ExecutionException | RuntimeException e) {
        nFailedErrors++;
        Throwable t = e instanceof ExecutionException ? e.getCause() : e;
        BLLoggerPlay.error("An error occurred while trying to fetch data from bank", t);
        Utils.addToFlash(flashMap, "HTMLerror", messages.at("fetchschedule.error.fetched", Utils.getLocalizedMessage(t, messages)));
      }
    }
    // generate messages
    if (nSuccessful > 0) {
      flashMap.put("success", messages.at("fetchschedule.success.fetched", nSuccessful));
    }
    if (nFailedErrors > 0) {
      Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.notFetched", nFailedErrors, errorMessages));
    }
    if (nFailedNoUser > 0) {
      Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.notFetched", nFailedNoUser, messages.at("fetchschedule.warning.notFetched.noUser")));
    }
    if (nFailedDeactivated > 0) {
      Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.notFetched", nFailedDeactivated, messages.at("fetchschedule.warning.notFetched.bankUserDeactivated")));
    }
    return flashMap;
  }

  /**
   * Updates a scheduler on the primary node if the current node is not primary, otherwise locally.
   * @param scheduler The scheduler, just added to this or another node.
   */
  public void updateScheduler(Scheduler scheduler) {
    if (WorkspaceFileSystem.MY_NODE != null && !WorkspaceFileSystem.MY_NODE.isPrimary()) {
      ClusterNode primary = ClusterNode.getPrimary();
      String url = primary.getBaseURL();
      WSRequest request = wsClient.url(url + "/cluster/scheduler/update/" + scheduler.getId());
      request.addHeader("secret", primary.getSecret());
      request.execute("GET").toCompletableFuture();
    }
    else {
      FetchScheduler.fetch(scheduler, EbicsUtil::silentGetEbicsWorker);
    }

  }

  /**
   * This call removes the provided schedulers locally and, on a secondary node, also on the primary node.
   * @param schedulers The list of schedulers to remove.
   */
  public void remove(List<Scheduler> schedulers) {
    // delete local
    for (Scheduler s : schedulers) {
      FetchScheduler.remove(s.getId());
      s.delete();
    }
    // delete remotely if this is a distributed server, but not the primary
    if (WorkspaceFileSystem.MY_NODE != null && !WorkspaceFileSystem.MY_NODE.isPrimary()) {
      ClusterNode primary = ClusterNode.getPrimary();
      String url = primary.getBaseURL();
      StringBuilder ids = new StringBuilder();
      for (Scheduler s : schedulers) {
        ids.append(s.getId());
        ids.append(',');
      }
      WSRequest request = wsClient.url(url + "/cluster/scheduler/remove");
      request.addHeader("secret", primary.getSecret());
      request.addHeader("ids", ids.toString());
      request.execute("GET").toCompletableFuture();
    }
  }

  /**
   * Builds a map containing the next scheduler dates.
   * @param list List of schedulers
   * @return result map
   */
  public Map<Scheduler, Date> buildNextScheduleMap(List<Scheduler> list) {
    if (WorkspaceFileSystem.MY_NODE != null && !WorkspaceFileSystem.MY_NODE.isPrimary()) {
      // ask primary cluster node what next scheduler dates are
      try {
        Map<Integer, Scheduler> map = new HashMap<>();
        StringBuilder ids = new StringBuilder();
        for (Scheduler s : list) {
          ids.append(s.getId());
          ids.append(',');
          map.put(s.getId(), s);
        }
        ClusterNode primary = ClusterNode.getPrimary();
        String url = primary.getBaseURL();
        WSRequest request = wsClient.url(url + "/cluster/scheduler");
        request.addHeader("secret", primary.getSecret());
        request.addHeader("ids", ids.toString());
        WSResponse response = request.execute("GET").toCompletableFuture().get();
        HashMap<Scheduler, Date> toReturn = new HashMap<>();
        if (response.getStatus() == 200) {
          String dates = response.getBody();
          Scanner s = new Scanner(dates);
          s.useDelimiter(";");
          while (s.hasNext()) {
            Scheduler scheduler = map.get(Integer.parseInt(s.next()));
            long d = Long.parseLong(s.next());
            if (d == 0) {
              toReturn.put(scheduler, null);
            }
            else {
              toReturn.put(scheduler, new Date(d));
            }
          }
        }
        return toReturn;
      }
      catch (Exception e) {
        BLLoggerPlay.error("Can not get NextScheduleDates from primary server", e);
        Map<Scheduler, Date> toReturn = new HashMap<>();
        for (Scheduler s : list) {
          toReturn.put(s, new Date(0));
        }
        return toReturn;
      }
    }
    else {
      // get scheduler dates locally
      Map<Scheduler, Date> toReturn = new HashMap<>();
      for (Scheduler s : list) {
        toReturn.put(s, FetchScheduler.nextFetch(s.getId()));
      }
      return toReturn;
    }
  }

  /**
   * Returns the statistics of the fetch scheduler.
   * @return the queue statistics, or null if they can not be retrieved from the primary node
   */
  public FetchScheduler.QueueStatistics getFetchSchedulerQueueStatistics() {
    if (WorkspaceFileSystem.MY_NODE != null && !WorkspaceFileSystem.MY_NODE.isPrimary()) {
      // ask primary cluster node for the queue statistics
      ClusterNode primary = ClusterNode.getPrimary();
      String url = primary.getBaseURL();
      WSRequest request = wsClient.url(url + "/cluster/scheduler/statistics");
      request.addHeader("secret", primary.getSecret());
      try {
        WSResponse response = request.execute("GET").toCompletableFuture().get();
        return FetchScheduler.QueueStatistics.fromString(response.getBody());
      }
      catch (Exception e) {
        BLLoggerPlay.error("Can not get NumberOfQueued from primary server", e);
        return null;
      }
    }
    else {
      return FetchScheduler.getQueueStatistics();
    }
  }

}
