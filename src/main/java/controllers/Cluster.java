package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.ClusterNode;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.transfer.api.FetchScheduler;

import io.ebean.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import models.preferences.EncryptionPreferenceChangedOperation;

import play.libs.ws.WSClient;
import play.libs.ws.WSRequest;
import play.libs.ws.WSResponse;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Controller class which handles cluster functionality.
 */
public class Cluster extends Controller {

  private final WSClient wsClient;

  @Inject
  public Cluster(WSClient wsClient) {
    this.wsClient = wsClient;
  }

  private boolean checkSecret(Http.Request request) {
    Optional<String> secret = request.header("secret");
    return secret.isPresent() && WorkspaceFileSystem.MY_NODE.getSecret().equals(secret.get());
  }

  /**
   * Returns the file with the id parameter.
   * @param request The request, containing the secret header (and being ignored otherwise).
   * @param id The id of the file.
   * @return A result, possibly notFound.
   */
  public Result getFile(Http.Request request, int id) {
    if (checkSecret(request)) {
      WorkspaceFile workspaceFile = DB.find(WorkspaceFile.class, id);
      if (workspaceFile != null) {
        File file = WorkspaceFileSystem.toFile(workspaceFile);
        if (file.isFile()) {
          return ok(file);
        }
      }
    }
    return notFound();
  }

  /**
   * Allows to trigger the change of encryption on the other side in a distributed setup.
   * @param request The request, containing the secret header (and being ignored otherwise).
   * @param encryptLocalFiles Whether local files should now be encrypted (or not).
   * @return A result, possible notFound.
   */
  public Result changeEncryption(Http.Request request, Boolean encryptLocalFiles) {
    if (checkSecret(request)) {
      EncryptionPreferenceChangedOperation.updateEncryption(encryptLocalFiles.toString());
      return ok("Updated encryption state of all local files.");
    } else {
      return notFound();
    }
  }

  /**
   * Reloads the password requirements from the database preferences.
   * @param request The request, containing the secret header (and being ignored otherwise).
   * @return A result, possible notFound.
   */
  public Result updatePasswordRequirements(Http.Request request) {
    if (checkSecret(request)) {
      PasswordRequirement.reloadRequirements();
      User.LIMIT_ERROR_COUNTER = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null).getInt(PreferenceConstants.PASSWORD_USER_LOCKED);
      return ok();
    } else {
      return notFound();
    }
  }

  /**
   * Called on the primary cluster node whenever a scheduler was changed on a secondary node.
   * Allows updating the fetch scheduler.
   */
  public Result updateScheduler(Http.Request request, int schedulerId) {
    if (checkSecret(request)) {
      Scheduler s = Scheduler.findById(schedulerId);
      if (s != null) {
        FetchScheduler.fetch(s, EbicsUtil::silentGetEbicsWorker);
        return ok();
      }
    }
    return notFound();
  }

  /**
   * This call is only used in a cluster environment on a secondary node to tell the primary node
   * to remove the provided schedulers.
   * @param request The request, containing the header ids, being a comma separated list of scheduler ids.
   * @return ok() if schedulers were removed
   */
  public Result removeScheduler(Http.Request request) {
    if (checkSecret(request)) {
      Optional<String> ids = request.header("ids");
      if (ids.isPresent()) {
        List<Integer> schedulerIds;
        schedulerIds = GeneralUtils.getSelectionIds(ids.get());
        for (Integer id : schedulerIds) {
          FetchScheduler.remove(id);
        }
        DB.deleteAll(Scheduler.class, schedulerIds);
        return ok();
      }
    }
    return notFound();
  }


  /**
   * This method is only called from distributed secondary servers to ask the primary server when the next scheduled fetch
   * will happen.
   * @param request The request, containing the header ids, being a comma separated list of scheduler ids.
   * @return A semicolon separated on single line body: id;timestamp;id2;timestamp2 ... A timestamp of 0 means no next fetch.
   */
  public Result getNextSchedulerDates(Http.Request request) {
    if (checkSecret(request)) {
      Optional<String> ids = request.header("ids");
      if (ids.isPresent()) {
        List<Integer> schedulerIds = GeneralUtils.getSelectionIds(ids.get());
        StringBuilder b = new StringBuilder();
        for (Integer id : schedulerIds) {
          b.append(id);
          b.append(';');
          Date d = FetchScheduler.nextFetch(id);
          if (d == null) {
            b.append("0");
          }
          else {
            b.append(d.getTime());
          }
          b.append(';');
        }
        return ok(b.toString());
      }
    }
    return noContent();
  }

  /**
   * Called from another node to tell this node that an update is available.
   * @param newVersion The new version.
   */
  public Result updateCheck(Http.Request request, String newVersion) {
    if (checkSecret(request)) {
      Setup.NEW_VERSION = newVersion;
      return ok();
    }
    return noContent();
  }

  /**
   * Called to synchronize the current node with all other nodes.
   * This node pulls all files missing on it to local disk and returns statistics on how many files have been synced.
   * When the boolean <code>all</code> is set, the sync is also triggered on all other nodes and the
   * call redirects to the index page.
   * @param request The request.
   * @param all When this param is <code>true</code> the call is triggered on all other nodes.
   */
  public Result syncWorkspace(Http.Request request, boolean all) throws ExecutionException, InterruptedException {
    if (!checkSecret(request)) {
      return notFound();
    }
    ClusterNode myNode = ClusterNode.getThisNode();
    if (myNode == null) {
      new WorkspaceFileSystem.CleanUpScheduler().run();
      BLLoggerPlay.error("only deleted local files that are to be deleted, no cluster found.");
      return redirect(routes.Application.index());
    }
    ArrayList<CompletionStage<WSResponse>> otherNodes = new ArrayList<>();
    if (all) {
      for (ClusterNode node : DB.find(ClusterNode.class).findList()) {
        if (!node.getId().equals(myNode.getId())) {
          WSRequest wsRequest = wsClient.url(node.getBaseURL() + "/cluster/sync");
          wsRequest.addHeader("secret", node.getSecret());
          otherNodes.add(wsRequest.execute());
        }
      }
    }
    new WorkspaceFileSystem.CleanUpScheduler().run();
    int[] copied = new int[2];
    Query<WorkspaceFile> list = WorkspaceFile.findFilesMissingOnNode(myNode);
    list.findStream().forEach(wf -> {
      if (WorkspaceFileSystem.getFile(wf).isFile()) {
        copied[0]++;
      } else {
        copied[1]++;
      }
    });
    String msg = "node " + myNode.getBaseURL() + " synchronized "+copied[0]+" files, having "+copied[1]+" errors.";
    BLLoggerPlay.error(msg);
    for (CompletionStage<WSResponse> response : otherNodes) {
      WSResponse wsResponse = response.toCompletableFuture().get();
      BLLoggerPlay.error(wsResponse.getStatus() + " " + wsResponse.getBody());
    }
    if (all) {
      return redirect(routes.Application.index());
    } else {
      return ok(msg);
    }
  }

  /**
   * Returns the statistics of the fetch scheduler queue.
   * @param request Required to check the secret.
   * @return a result with a string representation of the fetch scheduler queue statistics.
   */
  public Result getSchedulerStatistics(Http.Request request) {
    if (checkSecret(request)) {
      return ok(FetchScheduler.getQueueStatistics().toString());
    }
    return noContent();
  }

}
