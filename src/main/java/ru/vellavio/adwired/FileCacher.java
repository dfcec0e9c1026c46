/*
 * Downloads remote files into a private app directory named "banners" and rewrites HTML so that
 * image and resource references point at the local copies. getInstance builds the instance, and
 * its constructor resolves that directory. loadFileFromLink maps a URL's path under the directory,
 * downloads the file there and returns the local path. cacheImagesInHtmlFile and cacheHtmlFile
 * scan HTML with regular expressions and pass each URL they find to loadFileFromLink. They splice
 * in a local reference, or keep the original text when the download yields null.
 */
package ru.vellavio.adwired;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileCacher  {
	private final static String TAG = "FileCacher:";
	private final static String CACHE_DIR = ".vellaVio/AdWired/banners";
	/**
	 * Singleton slot read by getInstance.
	 */
	private static FileCacher m_This = null;
	/**
	 * Root of the cache; null means caching is off, and loadFileFromLink then returns null at
	 * once.
	 */
	private File mBannerDir = null;

	public static FileCacher getInstance(Context context) {
		if (m_This == null) {
			return new FileCacher(context,CACHE_DIR);
		}
		return m_This;
	}

	private FileCacher(Context context, String additionalPath) {
		ContextWrapper cw = new ContextWrapper(context);
		additionalPath = "banners";
		// getDir places "banners" under the app's private data area and creates it when it is
		// absent.
		mBannerDir = cw.getDir(additionalPath, Context.MODE_PRIVATE);
		try {
			if(!mBannerDir.exists()) {
				mBannerDir.mkdirs();
			}
		} catch (Exception e) {
			mBannerDir = null;
		}
	}

	public boolean isCanCache(){
		if(mBannerDir != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads mBannerDir directly, so it needs the directory to be set, which isCanCache reports.
	 */
	public String getCacheDir() {
		return mBannerDir.toString();
	}

	/**
	 * Copies until end of stream; a read or write error is passed to the caller.
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes=new byte[buffer_size];
		for(;;)
		{
			int count=is.read(bytes, 0, buffer_size);
			if(count==-1)
				break;
			os.write(bytes, 0, count);
		}
	}

	public String loadFileFromLink(String url) {
		if (mBannerDir == null) {
			return null;
		}
		URL loadUrl = null;
		String fileAndPath = null;

		try {
			loadUrl = new URL(url);
			fileAndPath = loadUrl.getPath();
		} catch (MalformedURLException e) {
			return null;
		}
		fileAndPath = mBannerDir + fileAndPath;
		// Stops paths such as "/../../x" from writing outside the cache.
		if (!isInsideBannerDir(fileAndPath)) {
			return null;
		}
		String dirsStr = Utilites.getDirFromPath(fileAndPath); 
		if (dirsStr == null) {
			return null;
		}
		File dirs = new File(dirsStr);
		// Parent folders of the URL path are created so that FileOutputStream can open the file.
		if(!dirs.exists()) {
			dirs.mkdirs();
		}
		if (url != null && loadUrl != null) {
			// Opening the stream truncates any earlier copy at this path; on any exception the
			// catch removes the file.
			try (FileOutputStream fos = new FileOutputStream(fileAndPath)) {
				URLConnection ucon = loadUrl.openConnection();
				try (InputStream is = ucon.getInputStream()) {
					copyStream(is, fos);
				}
				fos.flush();
				return fileAndPath;
			} catch (Exception e) {
				// A failed download leaves no partial file behind.
				new File(fileAndPath).delete();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Compares canonical forms, which resolve ".." and symbolic links. The added separator keeps a
	 * sibling such as "banners2" from passing as inside "banners". It also rejects the directory
	 * itself, as when the URL has an empty path.
	 */
	private boolean isInsideBannerDir(String path) {
		try {
			String base = mBannerDir.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Decodes the file at path into a Bitmap; a null path, a missing file or a read error gives
	 * null.
	 */
	public Bitmap loadImageFromCache(String path){
		Bitmap img = null;
		if(path != null) {
			try {
				FileInputStream fis = new FileInputStream(path);
				BitmapFactory.Options options = new BitmapFactory.Options();
				img = BitmapFactory.decodeStream(fis, null, options);
				fis.close();
			} catch (Exception e) {
				return null;
			}
			return img;
		} else {
			return null;
		}
	}
	
	
	public String cacheImagesInHtmlFile(String data, String addUrl) {
		 StringBuilder replacedContent = new StringBuilder();
		 int end = 0;
		 Pattern pattern = Pattern.compile("(<\\s*img.*?src\\s*=\\s*\")(.*?)(\".*?>)");
		 Matcher matcher = pattern.matcher(data);
		while(matcher.find()) {
			 // Copies the text between the previous match and this src value unchanged.
			 replacedContent.append(data.substring(end, matcher.start(2)));
			 String destOfImage = null;
			try {
				 String src = matcher.group(2);
				 URI uri = new URI(src);
				 
				 if (uri.getHost() == null && addUrl != null) {
					 destOfImage = loadFileFromLink(addUrl+src);
				 } else if (uri.getHost() != null){
					 destOfImage = loadFileFromLink(src);
				 }
			} catch (URISyntaxException e) {}
			 if (destOfImage != null) {
				 String newSrc = "content://com.android.htmlfileprovider" + destOfImage;
				 replacedContent.append(newSrc);
			 } else {
				 replacedContent.append(matcher.group(2));
			 }
			 end = matcher.end(2);
				 		
		}
		// Appends the tail after the last match; with no matches this is the whole input.
		if (end != data.length()) {
			replacedContent.append(data.substring(end, data.length()));
		}
		return replacedContent.toString();
	}
	
	@SuppressWarnings("deprecation")
	public String cacheHtmlFile(String data) {
		 StringBuilder replacedContent = new StringBuilder();
		 int end = 0;
		 Pattern pattern = Pattern.compile("[\"\\(']\\s*(http://.*?\\.(css|js|png|jpe?g|gif))\\s*[\"\\)']",Pattern.CASE_INSENSITIVE);
		 Matcher matcher = pattern.matcher(data);
		while(matcher.find()) {
			 replacedContent.append(data.substring(end, matcher.start(1)));
			 String destOfStyle = null;
			 String src = matcher.group(1);
			 URI uri = null;
			try {
					uri = new URI(src);
					destOfStyle = loadFileFromLink(uri.toString());
				} catch (URISyntaxException e) {}

			 if (destOfStyle != null) {
				 Uri destOfStyleUri = Uri.fromFile(new File(destOfStyle));
				 replacedContent.append(destOfStyleUri);
			 } else {
				 replacedContent.append(matcher.group(1));
			 }
			 end = matcher.end(1);
				 		
		}
		if (end != data.length()) {
			replacedContent.append(data.substring(end, data.length()));
		}
		return replacedContent.toString();
	}
}
