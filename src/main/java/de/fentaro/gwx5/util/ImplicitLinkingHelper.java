/*
 * Links a newly created item to the object it was created from, on the server. With a premium
 * license, the new item becomes a primary link child of the source when that source is an address,
 * project or job, and otherwise of the source's primary link parent if one exists. After a primary
 * link, participants and their access rights are copied from the parent project into the new item
 * through the content resolver. Unless only primary linking is allowed, a general link between the
 * two objects is created as well. The newItem field carries the current item from
 * updateParticipants to getParentProjectParticipantsGguids, so calls on one instance must not
 * overlap.
 */
package de.fentaro.gwx5.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;

import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.json.JSONException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImplicitLinkingHelper {

    private Controller controller;
    private ContentResolver contentResolver;
    private Entities entities = Entities.getInstance();
    private ServerCalls serverCalls = ServerCalls.getInstance();
    /**
     * False by default, so a general link is created in addition to any primary one.
     */
    private boolean onlyPrimaryLinkingAllowed = false;


    public ImplicitLinkingHelper(Controller controller, ContentResolver contentResolver) {
        this.controller = controller;
        this.contentResolver = contentResolver;
    }

    public void setOnlyPrimaryLinkingAllowed(boolean onlyPrimaryLinkingAllowed) {
        this.onlyPrimaryLinkingAllowed = onlyPrimaryLinkingAllowed;
    }

    public void createImplicitLink(GwObject newItem, GwObject oldChild) throws IOException, URISyntaxException, ServerException, JSONException {

        // Without a premium license no primary link is attempted and only the general link below
        // can be created.
        if (hasPremiumLicense()) {
            if (isNotPrimaryLinkLeaf(oldChild)) {
                // a new item should be created as a primary link child of the given object "oldChild"
                createPrimaryLinkWithFallback(newItem, oldChild, onlyPrimaryLinkingAllowed);
                // Participants are read from the parent of the new item, so the primary link must
                // exist before this lookup.
                updateParticipants(newItem);
                // Returning here skips the general link for addresses, projects and jobs.
                return;
            } else {
                // the new item should be handled as a child of the parent item of object oldChild.
                GwObject primaryLinkParentItem = serverCalls.getPrimaryLinkParentItems(oldChild);
                // Without a parent no primary link is made, and the code falls through to the
                // general link.
                if (primaryLinkParentItem != null) {
                    createPrimaryLinkWithFallback(newItem, primaryLinkParentItem, true);
                    updateParticipants(newItem);
                }
            }
        }

        // if only primary linking is allowed, no further linking is necessary.
        if (!onlyPrimaryLinkingAllowed) {
            createGeneralLink(newItem, oldChild);
        }
    }

    private boolean isNotPrimaryLinkLeaf(GwObject item) {
        return isAddress(item) || isProject(item) || isJob(item);
    }

    private void createPrimaryLinkWithFallback(GwObject child, GwObject parent, boolean fallback) throws IOException, URISyntaxException, ServerException, JSONException {
        serverCalls.primaryLinkObjectsOnService(child, parent, fallback);
    }

    private void createGeneralLink(GwObject item1, GwObject item2) throws IOException, URISyntaxException, ServerException, JSONException {
        serverCalls.linkObjectsOnService(Binder.getCallingPid(), item1, item2, null);
    }

    private boolean hasPremiumLicense() {
        return controller.getUserProfile().isPremiumLicensed();
    }

    private boolean isAddress(GwObject i) {
        return i.type == ObjectType.objectTypeAddress;
    }

    private boolean isProject(GwObject i) {
        return i.type == ObjectType.objectTypeProject;
    }

    private boolean isJob(GwObject i) {
        return i.type == ObjectType.objectTypeJob;
    }

    /*
     * Determine the participants with their accessrights which are members
     * of a parent project respective parent job.
     */
    private Set<ParticipantRight> getParentProjectParticipantsGguids(GwObject x) {

        // The parent project is found either directly or through a parent job and that job's
        // project; any failure yields an empty set, so no participants are written.
        Set<ParticipantRight> participantRights = new HashSet<ParticipantRight>();
        try {
            GwObject primaryParentProject = serverCalls.getPrimaryLinkParentItem(x, entities.project.getDataObjectType());
            if (primaryParentProject == null) {
                GwObject primaryParentJob = serverCalls.getPrimaryLinkParentItem(x, entities.job.getDataObjectType());
                if (primaryParentJob != null) {
                    primaryParentProject = serverCalls.getPrimaryLinkParentItem(primaryParentJob, entities.project.getDataObjectType());
                }
            }

            if (primaryParentProject != null) {
                participantRights.addAll(
						serverCalls.getPrimaryLinkProjectParticipants(primaryParentProject.gguid,newItem));

            }
        } catch (Exception e) {
            // silent. don't show an exception to the user
        }
        return participantRights;
    }

    /**
     * Set by updateParticipants before the participant lookup reads it.
     */
    GwObject newItem;

    private void updateParticipants(GwObject newItem) {
        // Builds "gguid,right;gguid,right", e.g. two participants give ";g1,r1;g2,r2", whose first
        // character is then dropped.
        String newParticipantList = "";
        this.newItem = newItem;
        Iterator<ParticipantRight> participants = getParentProjectParticipantsGguids(newItem).iterator();
        while (participants.hasNext()) {
            ParticipantRight participant = participants.next();
            newParticipantList += ";" + participant.gguid.idAsText + "," + participant.accessright;
        }
        // An empty set leaves the item untouched.
        if (newParticipantList.length() != 0) {
            // remove leading semikolon
            newParticipantList = newParticipantList.substring(1);

            ContentValues values = new ContentValues();
            values.put("_participants_with_accessright", newParticipantList);
            // ETAG and GGUID are sent with the participant list so the provider can match the
            // stored item.
            values.put(ProviderEntity.ETAG.name, newItem.eTag);
            values.put(ProviderEntity.GGUID.name, newItem.gguid.idAsText);

            // Uri is CONTENT_URI/<type>/<gguid> of the new item.
            contentResolver.update(Uri.withAppendedPath(Uri.withAppendedPath(ServerProvider.CONTENT_URI,
					newItem.type.asText), newItem.gguid.idAsText), values, null,
                    null);
        }
    }
}
