/*
 * Runs a MediaStore query for files off the main thread and hands the matching documents to a
 * FileResultCallback. doInBackground queues one job that calls getAllFiles, runs it on a small
 * thread pool and waits for it to finish. getAllFiles builds a LIKE selection from the Term,
 * queries the external files table and converts the rows through getDocumentFromCursor, which
 * reads the term field that getAllFiles sets just before. onPostExecute passes the list to the
 * callback.
 */
package com.example.xmy_read_file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocScannerTask extends AsyncTask<Term, Void, List<Document>> {
  private Context context;
  private Term term;
  List<Runnable> runnables = new ArrayList<>();

  /**
   * Matched with a case-sensitive endsWith on the full path, so a.PDF is dropped while a.pdf is
   * kept.
   */
  String[] knownSuffixes = {
      ".doc",
      ".docx",
      ".xls",
      ".xlsx",
      ".pdf",
      ".txt",
      ".rar",
      ".zip",
      ".pps",
      ".ppt",
      ".pptx",
      ".html",
      ".mp3",
      ".mp4",
      ".apk",
      ".png",
      ".jpg",
      ".jpeg",
      ".bmp",
      ".gif",
      ".webp",
      ".psd",
      ".svg",
      ".tiff",
      ".tff",
      ".epub"
  };
  final String[] DOC_PROJECTION = {
      MediaStore.Files.FileColumns._ID,
      MediaStore.Files.FileColumns.DATA,
      MediaStore.Files.FileColumns.MIME_TYPE,
      MediaStore.Files.FileColumns.SIZE,
      MediaStore.Video.Media.TITLE,
      MediaStore.Files.FileColumns.DATE_ADDED};

  private final FileResultCallback<Document> resultCallback;
  String [] projection = DOC_PROJECTION;

  private static final String JSON_KEY_TITLE = "title";

  public DocScannerTask(Context context,
                        FileResultCallback<Document> resultCallback) {
    this.context = context;
    this.resultCallback = resultCallback;
  }

  /**
   * Each non-empty arg adds an OR'ed ends-with test and a non-empty path adds an AND'ed prefix
   * test: args ["pdf","doc"] with path /storage/emulated/0/Download give ((_data LIKE ?)or (_data
   * LIKE ?)) and (_data LIKE ?) bound to %pdf, %doc and /storage/emulated/0/Download%.
   */
  public ArrayList<Document> getAllFiles(Term term) {
    Uri queryUri = MediaStore.Files.getContentUri("external");
    // Kept for getDocumentFromCursor, which takes minSize from it.
    this.term = term;
    String likeSubquery = null;
    List<String> queryArgs = new ArrayList<>();
    if (term.getArgs() != null && term.getArgs().size() > 0) {
      for (int i = 0; i < term.getArgs().size(); i++) {
        // Each arg is cast to String, so elements must be strings; null and empty ones add no
        // test.
        if (term.getArgs().get(i) != null && ((String) term.getArgs().get(i)).length() > 0) {
          if (likeSubquery == null) {
            likeSubquery = "(_data LIKE ?)";
          } else {
            likeSubquery += "or (_data LIKE ?)";
          }
          queryArgs.add("%" + term.getArgs().get(i));
        }
      }
    }
    String selection = likeSubquery;
    if (term.getPath() != null && !term.getPath().isEmpty()) {
      if(likeSubquery == null){
        selection = "_data LIKE ?";
      }else {
        selection = "(" + likeSubquery + ") and (_data LIKE ?)";
      }
      queryArgs.add(term.getPath() + "%");
    }
    ArrayList<Document> result = new ArrayList<>();

    // With no usable args and no path, both selection and its arguments are null, so every row is
    // queried.
    Cursor cursor =
        context.getContentResolver().query(queryUri, projection, selection,
            queryArgs.isEmpty() ? null : queryArgs.toArray(new String[0]), null);
    if (cursor != null) {
      result = getDocumentFromCursor(cursor);
      cursor.close();
    }
    return result;
  }

  @Override
  protected List<Document> doInBackground(Term... params) {
    Term term = params[0];

    // A null term returns an empty list without querying.
    if (term == null) {
      return new ArrayList<>();
    }

    final ArrayList<Document> result = new ArrayList<>();

    runnables.add(new Runnable() {
      @Override
      public void run() {
        result.addAll(getAllFiles(term));
      }
    });

    ExecutorService executor = Executors.newFixedThreadPool(3);

    for(Runnable r: runnables) {
      executor.execute(r);
    }

    executor.shutdown();

    // Spins until the pool has run the queued job, so result is complete when returned.
    while (!executor.isTerminated()) {
    }

    return result;
  }

  @Override
  public void onPostExecute(List<Document> results) {
    super.onPostExecute(results);

    if (resultCallback != null) {
      // AsyncTask calls onPostExecute on the main thread, so the callback runs there.
      resultCallback.onResultCallback(results);
    }
  }

  private ArrayList<Document> getDocumentFromCursor(Cursor cursor) {

    ArrayList<Document> foundDocuments = new ArrayList<Document>();

    while (cursor.moveToNext()) {

      // Note: this is actually full file path
      String path =
          cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));

      // The name comes from the title column and is URI-decoded, while the full path is kept as
      // the document's path.
      String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
      if (path != null) {
        if (contains(knownSuffixes, path)) {
          Document document = new Document(Uri.decode(fileName),path);
          int startPositionFormat = path.lastIndexOf(".");
          // Only a dot after the last slash, and not the final character, sets the format:
          // /x/y.tar.zip gives zip.
          if (startPositionFormat > path.lastIndexOf("/")
                  && startPositionFormat + 1 < path.length()) {
            document.setFormat(path.substring(path.lastIndexOf(".") + 1, path.length()));
          }
          // DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds.
          document.setLastModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED))*1000);
          long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
          document.setSize(size);
          // Strict comparison, so with the default minimum of 0, empty files are skipped.
          if (term.getMinSize() < size) {
            foundDocuments.add(document);
          }
        }
      }
    }

    return foundDocuments;
  }

  boolean contains(String[] array, String v) {
    boolean result = false;

    for (String suffix : array) {
      if (v.endsWith(suffix)) {
        result = true;
        break;
      }
    }

    return result;
  }
}
