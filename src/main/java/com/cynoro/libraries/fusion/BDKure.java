/*
 * Creates and upgrades the SQLite database FusionDB through SQLiteOpenHelper. onCreate runs
 * seventeen CREATE TABLE IF NOT EXISTS statements held in instance fields. When the new version is
 * 3, onUpgrade rebuilds the stores table and then calls onCreate to add any missing tables. No
 * table declares a primary key or a unique constraint, so the schema allows more than one row with
 * the same ID.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BDKure extends SQLiteOpenHelper
{
    /**
     * Both constructors pass these to the helper. When DB_VERSION is higher than the version
     * stored in the file, the helper calls onUpgrade on the next open. onUpgrade acts only when
     * the new version is 3, so any other value runs no upgrade steps.
     */
    static String DB_NAME ="FusionDB";
    static int DB_VERSION = 3;

    /**
     * SQLite treats these types as affinities and does not enforce them: a varchar (255) column
     * accepts longer text, and date or time columns accept any value.
     */
    String sqlCreate = "CREATE TABLE IF NOT EXISTS TablaDatosCalendario (" +
            "ID integer, tittle varchar (255), start date, end date, description text, " +
            "status integer, updatedOn datetime, imgUrl varchar (255), address1 varchar (255), " +
            "address2 varchar (255), city varchar (255), state varchar (255), country varchar (255), " +
            "zip varchar (10), latitude varchar (255), longitude varchar (255), addressDesc text, " +
            "webUrl varchar (255), phone varchar (100), email varchar (255), " +
            "facebookUrl varchar (255), twitterUrl varchar (255), pinterestUrl varchar (255), " +
            "instagramUrl varchar (255), categoryIds varchar (255), " +
            "time_start time, time_end time, show integer, "+
            "categoryID varchar (255), shareableUrl varchar (255)" +
            ")";

    /**
     * Here start, end and updatedOn are varchar, which gives them TEXT affinity. The date and
     * datetime columns in the calendar table get NUMERIC affinity, so a purely numeric string is
     * stored there as a number rather than as text.
     */
    String sqlCreate2 = "CREATE TABLE IF NOT EXISTS TablaDatosFavoritos (ID integer, tittle varchar (255), " +
            "start varchar (255), end varchar (255), description text, status integer, " +
            "updatedOn varchar (255), imgUrl varchar (255), address1 varchar (255), " +
            "address2 varchar (255), city varchar (255), state varchar (255), country varchar (255), " +
            "zip varchar (10), latitude varchar (255), longitude varchar (255), addressDesc text, " +
            "webUrl varchar (255), phone varchar (100), email varchar (255), " +
            "facebookUrl varchar (255), twitterUrl varchar (255), pinterestUrl varchar (255), instagramUrl varchar (255), " +
            "categoryIds varchar (255)" +
            ")";

    String sqlCreate3 = "CREATE TABLE IF NOT EXISTS TablaDatosCategory (ID integer, tittle varchar (255), " +
            "type integer, status integer, updatedOn datetime)";

    String sqlCreate4 = "CREATE TABLE IF NOT EXISTS TablaDatosStores (ID integer, tittle varchar (255), description text, " +
            "status integer, updatedOn datetime, imgUrl varchar (255), pinURl varchar (255), " +
            "address1 varchar (255), address2 varchar (255), city varchar (255), state varchar (255), " +
            "country varchar (255), zip varchar (10), latitude varchar (255), longitude varchar (255), " +
            "addressDesc text, webUrl varchar (255), phone varchar (100), email varchar (255), " +
            "facebookUrl varchar (255), twitterUrl varchar (255), pinterestUrl varchar (255), " +
            "instagramUrl varchar (255), scheduleNotes varchar (255), show integer, "+
            "shareableUrl varchar (255)" +
            ")";

    String sqlCreate5 = "CREATE TABLE IF NOT EXISTS TablaDatosUser (  " +
            "ID integer, FirstName varchar (255), LastName varchar (255), CardNumber varchar (255), " +
            "CardImageUrl varchar (255), CardType varchar (255), ImageUrl varchar (255), " +
            "FileName varchar (255), RegisteredOn datetime, UpdatedOn datetime, " +
            "BirthDate date, Email varchar (255), Phone varchar (255), AltPhone varchar (255), " +
            "Facebook varchar (255), Twitter varchar (255), LinkedIn varchar (255), " +
            "Skype varchar (255), EnvoysStatus varchar (5), City varchar (255), " +
            "State varchar (255), Country varchar (255) )";

    String sqlCreate6 = "CREATE TABLE IF NOT EXISTS TablaDatosSessionDevice (  DeviceId varchar (255), " +
            "DeviceKey varchar (255), SessionId varchar (255), RequieresSetup varchar (7), " +
            "ResponseStatus varchar (255)" +
            ")";
    /**
     * SQLite accepts the size after integer and ignores it; the column gets INTEGER affinity.
     */
    String sqlCreate7 = "CREATE TABLE IF NOT EXISTS TablaDatosRegions (  Id_region integer , " +
            "Name varchar (255), Status integer(5)" +
            ")";
    String sqlCreate8 = "CREATE TABLE IF NOT EXISTS TablaDatosPromotions (" +
            "ID varchar (255), Title varchar (255), Description text, ImageUrl varchar (255), " +
            "DisplayAfter datetime, DisplayUntil datetime, CouponCode varchar (255), " +
            "ShareableCouponCode varchar (255), CanShare varchar (8), MaxRedemptions varchar (255), " +
            "StartsOn datetime , EndsOn datetime , RegionIds varchar (255), " +
            "StoreIds varchar (255), Status varchar (3), UpdatedOn datetime, show integer" +
            ")";
    String sqlCreate9 = "CREATE TABLE IF NOT EXISTS TablaDatosProducts (" +
            "ID varchar (255), Title varchar (255), Description text, MoreInfo varchar (255), " +
            "ImageUrl varchar (255), Price varchar (255), PriceType varchar (255), Status varchar (255) , " +
            "UpdatedOn datetime, show integer, shareableUrl varchar (255), IsFeature integer, RedeemPoints integer" +
            ")";
    String sqlCreate10= "CREATE TABLE IF NOT EXISTS TablaDatosActivities (" +
            "ID varchar (255), Date datetime, Purchases varchar (255), " +
            "Points varchar (255), RecruitId varchar (255), RecruitName varchar (255), show integer)";
    String sqlCreate11= "CREATE TABLE IF NOT EXISTS TablaDatosRedeemCards (" +
            "code varchar (255), scanCode varchar (255), type varchar (255), " +
            "balance varchar (255), pendingAmount varchar (255), shareableUrl varchar (255), " +
            "expiresOn datetime, createdOn datetime, updatedOn datetime, status integer, " +
            "show integer, amountTotal varchar (255), amountUsed varchar (255)" +
            ")";
    String sqlCreate12= "CREATE TABLE IF NOT EXISTS TablaDatosInvite (" +
            "inviteId varchar (255), fullName varchar (255), imageUrl varchar (255), " +
            "createdOn datetime" +
            ")";
    String sqlCreate13= "CREATE TABLE IF NOT EXISTS TablaDatosEnvoyInvite (" +
            "Id varchar (255), title varchar (255), description varchar (255), imageUrl varchar (255), " +
            "qrImageUrl varchar (255), expiresOn datetime, invitesTotal varchar(255), " +
            "invitesUsed varchar(255), shareableUrl varchar(255), envoyFullName varchar(255), " +
            "updatedOn datetime" +
            ")";
    String sqlCreate14= "CREATE TABLE IF NOT EXISTS TablaDatosGiftData (" +
            "Id_gift varchar (255), pointsBalance varchar (255), pointRedeemRatio varchar (255), " +
            "pointRedeemLimit varchar (255), envoyBalance varchar (255), envoyPointRedeemRatio varchar(255), " +
            "envoyPointRedeemLimit varchar(255), minRedeemLimit varchar(255)" +
            ")";
    String sqlCreate15= "CREATE TABLE IF NOT EXISTS TablaDatosUntil (" +
            "until_promotions varchar (255), until_activities varchar (255), until_giftcard varchar (255), " +
            "until_envoyInvite varchar (255)" +
            ")";
    String sqlCreate16="CREATE TABLE IF NOT EXISTS Tablastorecategory (" +
            "Id varchar (255), name varchar (255), type varchar (255), status integer )";
    String sqlCreate17="CREATE TABLE IF NOT EXISTS TablacategoryID (" +
            "Id varchar (255), categoryIds varchar (255))";

    /**
     * A null cursor factory makes the helper use its default cursors.
     */
    public BDKure(Context contexto)
    {
        super(contexto,DB_NAME, null, DB_VERSION);
    }

    public BDKure(Context contexto, SQLiteDatabase.CursorFactory factory)
    {
        super(contexto, DB_NAME, factory, DB_VERSION);
    }

    /**
     * The helper calls this only when the database file has no tables yet. Every statement uses IF
     * NOT EXISTS, so calling it again from onUpgrade creates only the missing tables and leaves
     * existing tables and their rows alone.
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(sqlCreate);
        database.execSQL(sqlCreate2);
        database.execSQL(sqlCreate3);
        database.execSQL(sqlCreate4);
        database.execSQL(sqlCreate5);
        database.execSQL(sqlCreate6);
        database.execSQL(sqlCreate7);
        database.execSQL(sqlCreate8);
        database.execSQL(sqlCreate9);
        database.execSQL(sqlCreate10);
        database.execSQL(sqlCreate11);
        database.execSQL(sqlCreate12);
        database.execSQL(sqlCreate13);
        database.execSQL(sqlCreate14);
        database.execSQL(sqlCreate15);
        database.execSQL(sqlCreate16);
        database.execSQL(sqlCreate17);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction. If any statement throws, the whole upgrade
     * rolls back and the stored version stays the same.
     */
    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion)
    {
        if(newVersion == 3)
        {
            // Same columns as sqlCreate4, so after the rename the stores table matches the current
            // schema.
            String sqLite4Backp="CREATE TABLE IF NOT EXISTS TablaDatosStores_back (" +
                    "ID integer, tittle varchar (255), description text, " +
                    "status integer, updatedOn datetime, imgUrl varchar (255), pinURl varchar (255), " +
                    "address1 varchar (255), address2 varchar (255), city varchar (255), state varchar (255), " +
                    "country varchar (255), zip varchar (10), latitude varchar (255), longitude varchar (255), " +
                    "addressDesc text, webUrl varchar (255), phone varchar (100), email varchar (255), " +
                    "facebookUrl varchar (255), twitterUrl varchar (255), pinterestUrl varchar (255), " +
                    "instagramUrl varchar (255), scheduleNotes varchar (255), show integer, "+
                    "shareableUrl varchar (255)" +
                    ");";

            // Creates an empty copy, drops the old table and renames the copy. The result is that
            // every row previously in TablaDatosStores is discarded. DROP TABLE has no IF EXISTS,
            // so it throws if the table is absent.
            _db.execSQL(sqLite4Backp);
            _db.execSQL("DROP TABLE TablaDatosStores ");
            _db.execSQL("ALTER TABLE TablaDatosStores_back RENAME TO TablaDatosStores;");
            // Adds any tables the older database lacks; tables that already exist are left as they
            // are.
            onCreate(_db);
        }
    }
}
