/*
 * Opens the kioskkit.db SQLite database through OrmLite and manages its Product, Issue and Title
 * tables. Any version change drops all three tables and recreates them, so stored rows are lost.
 * DAOs are created on first request and cached on the helper. The first Issue DAO request also
 * installs the trigger that keeps an issue's kind value.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

class KioskKitDataController extends OrmLiteSqliteOpenHelper {

	private static final String KioskKitDataBaseName = "kioskkit.db";
	/**
	 * Raising this number makes OrmLite call onUpgrade on the next open, and onUpgrade wipes every
	 * table.
	 */
	private static final int KioskKitDatabaseVersion = 26;

	private SuperDao<Issue, String> issueDao;
	private SuperDao<Title, String> titleDao;
	private SuperDao<Product, String> productDao;

	public KioskKitDataController(Context context) {
		super(context, KioskKitDataBaseName, null, KioskKitDatabaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Product.class);
			TableUtils.createTable(connectionSource, Issue.class);
			TableUtils.createTable(connectionSource, Title.class);

		} catch (SQLException e) {
			// A failure is only printed, so later tables in the sequence are skipped and the
			// helper carries on.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag tells TableUtils to ignore errors, so a table that does not exist does
			// not stop the drop sequence.
			TableUtils.dropTable(connectionSource, Product.class, true);
			TableUtils.dropTable(connectionSource, Issue.class, true);
			TableUtils.dropTable(connectionSource, Title.class, true);
			// The one-argument onCreate of the OrmLite helper forwards to the two-argument
			// onCreate above, which creates the tables again.
			onCreate(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public SuperDao<Issue, String> getIssueDao() {
		if (issueDao == null) {
            issueDao = new SuperDao<Issue, String>(getConnectionSource(), Issue.class);

            // add trigger
            Trigger keepOldKindTrigger = new KeepOldKindValueTrigger();
            // The trigger is dropped before it is created, because CREATE TRIGGER fails when a
            // trigger with that name already exists. This runs once per helper instance, on the
            // first call.
            issueDao.execRaw(keepOldKindTrigger.getTriggerDrop());
            issueDao.execRaw(keepOldKindTrigger.getTriggerCreate());
		}
		return issueDao;
	}

	public SuperDao<Title, String> getTitleDao() {
		if (titleDao == null) {
			titleDao = new SuperDao<Title, String>(getConnectionSource(), Title.class);
		}
		return titleDao;
	}

	public SuperDao<Product, String> getProductDao() {
		if (productDao == null) {
			productDao = new SuperDao<Product, String>(getConnectionSource(), Product.class);
		}
		return productDao;
	}

}
