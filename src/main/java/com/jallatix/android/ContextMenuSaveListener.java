/*
 * Downloads an image from a web ad's context menu. The click turns the stored URL into a
 * DownloadManager request, names the file after the URL's last path segment in the public pictures
 * folder, queues it with the system download service and shows a short toast on the activity.
 * Returning true marks the click as handled.
 */
package com.jallatix.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * The "save image" item of a web ad's context menu: downloads the long-pressed image into the
 * public pictures folder.
 */
final class ContextMenuSaveListener
  implements MenuItem.OnMenuItemClickListener
{
  private Context context;
  private Activity activity;
  private String imageUrl;

  ContextMenuSaveListener(Context context, Activity activity, String imageUrl)
  {
    this.context = context;
    this.activity = activity;
    this.imageUrl = imageUrl;
  }

  public boolean onMenuItemClick(MenuItem item)
  {
    Uri imageUri = Uri.parse(this.imageUrl);
    DownloadManager.Request request = new DownloadManager.Request(imageUri);
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, imageUri.getLastPathSegment());
    ((DownloadManager)this.context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    Toast.makeText(this.activity, "正在保存图片", Toast.LENGTH_SHORT).show();
    return true;
  }
}
