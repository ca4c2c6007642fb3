/*
 * Adds product entries to a JSON file at a fixed external-storage path, but only when a test
 * package is installed and external storage is mounted. The constructor checks once whether that
 * package is present. setProduct then re-reads the whole file into _jsonProducts, replaces or adds
 * the entry for one product id, and writes the whole object back pretty-printed. load always runs
 * before the entry is changed and before save, so each write starts from what is currently on
 * disk.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralvavan.inapp.amazon.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class AmazonSDKTester {
	
	public static final String AMAZON_SDK_CLIENT_PACKAGE_NAME = "com.amazon.mas.test";
	public static final String CONFIG_FILE_NAME = "amazon.sdktester.json";
	
	/**
	 * Built once when the class loads, as the external storage root, the platform separator and
	 * CONFIG_FILE_NAME.
	 */
	public static final String CONFIG_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + CONFIG_FILE_NAME;
	
	private Gson _writer;
	private JsonParser _reader;

    private JsonObject _jsonProducts = null;

	private Context _context;
	/**
	 * Set only in the constructor, so a package installed after this object is built is not seen.
	 */
	private boolean _isSdkTesterAvailable = false;

	public AmazonSDKTester(Context context) {
		this._context = context;
		
		this._writer = new GsonBuilder().setPrettyPrinting().create();
		this._reader = new JsonParser();

		this._isSdkTesterAvailable = checkSdkTesterPresence();
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent; pInfo then stays
	 * null and the result is false.
	 */
	private boolean checkSdkTesterPresence() {
		PackageManager pManager = _context.getPackageManager();
		
		PackageInfo pInfo = null;

		try {
			pInfo = pManager.getPackageInfo(AMAZON_SDK_CLIENT_PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return (pInfo != null);
	}

	/**
	 * @return True if the Amazon SDK Tester is available on device (It also needs external storage available)
	 */
	public boolean isSdkTesterAvailable() {
		return _isSdkTesterAvailable;
	}

	/**
	 * Returns true only if every step succeeds; any exception, including a ClassCastException when
	 * jsonProductInfo is not a JSON object, is printed and gives false. Each top-level member
	 * becomes a "key: value<br/>" line after the resource text, e.g. {"price":1} adds "price:
	 * 1<br/>".
	 */
	public boolean setProduct(String vendorProductId, String jsonProductInfo){
		boolean result = false;
		
		try {
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				throw new Exception("Media not mounted");
			}
			
			if(!_isSdkTesterAvailable){
				throw new Exception("Couldn't found the Amazon SDK Tester on this device");
			}
			
			load();
			
			if(_jsonProducts != null){	
				JsonObject item = (JsonObject) _reader.parse(jsonProductInfo);
				
				StringBuilder description = new StringBuilder();
				description.append(this._context.getString(R.string.afinappa_description));
				description.append("<br/>");
				
				for(Map.Entry<String, JsonElement> entry: item.entrySet()){
					description.append(entry.getKey());
					description.append(": ");
					description.append(entry.getValue().toString());
					description.append("<br/>");
				}
				
				AmazonTesterItem testerItem = new AmazonTesterItem(vendorProductId, 0, "Product " + vendorProductId , description.toString());
				
				// Removing first makes the product id map to exactly the newest entry.
				if(this._jsonProducts.has(vendorProductId)){
					this._jsonProducts.remove(vendorProductId);
				}
				    
				this._jsonProducts.add(vendorProductId, testerItem.toJsonObject());
			}
			
			save();
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void save() throws IOException {		
		try (BufferedWriter out = new BufferedWriter(new FileWriter(CONFIG_FILE_PATH))) {
			out.write(this._writer.toJson(this._jsonProducts));
		}
	}
	
	/**
	 * A missing file is created, and an empty one is read as "{}". File contents that are not a
	 * JSON object make the cast throw out to setProduct.
	 */
	private void load() throws IOException, JsonParseException {    
		File configFile = new File(CONFIG_FILE_PATH);

		if (!configFile.exists()) {
			configFile.createNewFile();
		}

		String contents = "{}";

		StringBuffer fileData = new StringBuffer(1024);
		try (BufferedReader reader = new BufferedReader(new FileReader(CONFIG_FILE_PATH))) {
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				fileData.append(buf, 0, numRead);
			}
		}

		if (fileData.length() > 0) {
			contents = fileData.toString();
		}

		this._jsonProducts = (JsonObject) this._reader.parse(contents);
	} 
}
