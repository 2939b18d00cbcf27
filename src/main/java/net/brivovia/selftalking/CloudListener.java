/*
 * Callbacks a screen implements to receive cloud icons, list items, background and entry images,
 * configuration JSON and signed-in user changes.
 */
package net.brivovia.selftalking;

import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public interface CloudListener {
    void onCloudIconsRecieved(List<ListIconItem> listIcon);
    void onCloudListRecieved(List<TodoItem> todoItems);
    void onCloudbgImageRecieved(String dataUrl);
    void onCloudEntryImageRecieved(String dataUrl);
    void onCloudConfRecieved(String json);
    void onCloudUserChanged(FirebaseUser currentUser);
}
