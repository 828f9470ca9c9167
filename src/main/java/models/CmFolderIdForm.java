/*
 * Builds folder select options for a user and validates a chosen folder id, keeping the resolved
 * folder for getFolder.
 */
package models;

import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.User;

import java.util.ArrayList;
import java.util.List;

import play.data.Form;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public class CmFolderIdForm {
    public Integer folderId;

    private CmFolder folder;

    public String accountIds;

    /**
     * The first option has the key "" and the given label for no folder. A folder name gets its
     * tenant name in parentheses when the user belongs to more than one tenant.
     */
    public static Seq<Tuple2<String, String>> getFolderOptions(User user, String nullFolderName) {
        List<Tuple2<String, String>> toReturn = new ArrayList<>();
        toReturn.add(new Tuple2("", nullFolderName));
        for (CmFolder f: CmFolder.findAll(user)) {
            String name = f.getName();
            if (user.getTenants().size() > 1)
                name += " (" + f.getTenant().getName() + ")";
            toReturn.add(new Tuple2(f.getId().toString(), Utils.addZWNJ(name)));
        }
        return Scala.toSeq(toReturn);
    }
    
    /**
     * Resolves the folder as a side effect: a null id gives NULL_FOLDER, while an id not found for
     * this user leaves folder null and adds an error. getFolder is only meaningful after this
     * call.
     */
    public Form<CmFolderIdForm> validate(Form<CmFolderIdForm> form, User user) {
        if (folderId != null) {
            folder = CmFolder.findById(folderId, user);

            if (folder == null)
                return form.withError("folderId", "error.invalid");
        } else {
            folder = CmFolder.NULL_FOLDER;
        }
        return form;
    }

    public CmFolder getFolder() {
        return folder;
    }
}
