/*
 * Keeps the current user's record in a lazily created singleton and saves it as an encrypted
 * archive file under the pasteboard path. The record is a map holding the user id, register time
 * and login time in Unix time. Reads go through getCurrentUserInfoOptional, which loads from disk
 * when nothing is cached. setUserId refreshes or replaces the record and saves it; only when the
 * save succeeds does it queue a userLogin request and reload server data. The other senders build
 * GET/POST maps for the transfer manager's sending buffer.
 */
package ru.pelraro.mrgservice;

import java.io.File;
import java.util.UUID;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Function;
import ru.pelraro.mrgservice.utils.optional.Optional;
import ru.pelraro.mrgservice.utils.optional.Supplier;

public class MRGSUsers
{
    /**
     * Created on the first call to instance(), which is synchronized so that concurrent first
     * calls share one object.
     */
    private static MRGSUsers _instance = null;

    private static final String _extension = ".properties";
    private static final String _userIdKey = "userId";
    private static final String _loginTimeKey = "loginTime";
    private static final String _registerTimeKey = "registerTime";

    /**
     * Cached record of the current user; empty means it has not been loaded yet or the user logged
     * out.
     */
    private Optional< MRGSMap > currentUserInfo = Optional.empty();

    private MRGSUsers() { }

    public static synchronized MRGSUsers instance ()
    {
        if ( _instance == null )
            _instance = new MRGSUsers();
        return _instance;
    }

    /**
     * Loads from disk if the cache is empty; logs and returns null when neither the cache nor the
     * file holds a user.
     */
    public MRGSMap getCurrentUser()
    {
        return getCurrentUserInfoOptional().orElseGet( new Supplier< MRGSMap >()
        {
            @Override
            public MRGSMap get()
            {
                MRGSLog.v( "getCurrentUser user is null" );
                return null;
            }
        } );
    }

    /**
     * Reads only the cached map and never loads from disk, so this is null until something has
     * filled the cache.
     */
    public String getCurrentUserId()
    {
        return getCurrentUserIdOptional().orElseGet( new Supplier< String >()
        {
            @Override
            public String get()
            {
                MRGSLog.v( "getCurrentUserId user is null" );
                return null;
            }
        } );
    }

    public void setUserId ( String userId )
    {
        final boolean successfullyChanged = setUserIdInternal( userId );
        // A true result implies currentUserInfo is present, because saveUsersInfo returns false
        // for an empty value; that makes the get() call below hold.
        if ( successfullyChanged )
        {
            sendUserInfo( currentUserInfo.get() );

            MRGSIntegrationCheck.getInstance().setUserAuthorizationSuccessfull();
        }
        else
            MRGSLog.d( "MRGSUsers.setUserId returned false" );
    }

    public void logoutCurrentUser()
    {
        // Clearing the cache alone would not log out, since getCurrentUserInfoOptional reloads
        // from the file when the cache is empty; the file is deleted too.
        currentUserInfo = Optional.empty();
        resetUserInfo();
    }

    public String generateUserIdentifier()
    {
        // A new random UUID is hashed on each call, so repeated calls give different ids.
        return MRGS.md5( UUID.randomUUID().toString() );
    }

    public void markUserAsCheater( int want, int have )
    {
        markUserAsCheater( want, have, null );
    }

    /**
     * Queues a userCheater action whose POST nests the values under "params"; for example want 100
     * and have 40 give params {want: 100, have: 40}. The comment key is added only when it is
     * non-null.
     */
    public void markUserAsCheater( int want, int have, String comment )
    {
        MRGSMap params2Send = new MRGSMap();
        MRGSMap params = new MRGSMap();
        params.addObject( "want", want );
        params.addObject( "have", have );
        if ( comment != null )
            params.addObject( "comment", comment );
        params2Send.put( "GET", new MRGSMap( "action", "userCheater" ) );
        params2Send.put( "POST", new MRGSMap( "params", params ) );
        MRGSTransferManager.addToSendingBuffer( params2Send );
    }

    public void sendUserJsonData( String jsonData )
    {
        // Null or empty data is dropped without queuing. The userId falls back to "" when no user
        // is cached, and POST is the params map itself, not nested.
        if ( MRGSStringUtils.isEmpty( jsonData ) )
            return;
        MRGSMap params2Send = new MRGSMap();
        MRGSMap params = new MRGSMap();
        params.addObject( "userId", getCurrentUserIdOptional().orElse( "" ) );
        params.addObject( "jsonDada", jsonData );
        params2Send.put( "GET", new MRGSMap( "action", "userJsonData" ) );
        params2Send.put( "POST", params );
        MRGSTransferManager.addToSendingBuffer( params2Send );
    }

    Optional< MRGSMap > getCurrentUserInfoOptional()
    {
        // Lazy load: the disk is read only while nothing is cached, and an empty load result is
        // stored, so the next call reads the disk again.
        if ( !currentUserInfo.isPresent() )
            currentUserInfo = loadUserInfo();
        return currentUserInfo;
    }

    Optional< String > getCurrentUserIdOptional()
    {
        return currentUserInfo.map( new Function< MRGSMap, String >()
        {
            @Override
            public String apply( MRGSMap mrgsMap )
            {
                return ( String ) mrgsMap.get( _userIdKey );
            }
        } );
    }

    /**
     * Returns whether the record was written. An empty id is rejected before the tracker is told
     * about it.
     */
    boolean setUserIdInternal( String userId )
    {
        MRGSLog.v( "MRGSUsers.setUserId: " + userId );
        if ( MRGSStringUtils.isEmpty( userId ) )
        {
            MRGSLog.error( "userId must not be null or empty" );
            return false;
        }

        // The tracker gets the id even if the save below fails.
        MRGSMyTracker.getInstance().setUserId( userId );

        final Optional< String > currentUserId = getCurrentUserIdOptional();
        // The same id as the cached one only refreshes loginTime, in place, and keeps
        // registerTime. A different id, or no cached user, replaces the record with a new entry
        // whose two times are both now.
        if ( currentUserId.orElse( "" ).equals( userId ) )
        {
            currentUserInfo.ifPresent( new Consumer< MRGSMap >()
            {
                @Override
                public void accept( MRGSMap userInfo )
                {
                    userInfo.setObject( _loginTimeKey, MRGS.timeUnix() );
                }
            } );
        }
        else
        {
            currentUserInfo = Optional.of( createUserEntry( userId ) );
        }

        // Both branches persist the resulting record.
        return saveUsersInfo( currentUserInfo );
    }

    private MRGSMap createUserEntry( String userId )
    {
        MRGSLog.function();
        final MRGSMap userInfo = new MRGSMap();

        userInfo.addObject( _userIdKey, userId );
        userInfo.addObject( _registerTimeKey, MRGS.timeUnix() );
        userInfo.addObject( _loginTimeKey, MRGS.timeUnix() );

        return userInfo;
    }

    /**
     * Sends GET {action: userLogin} and POST {user: record}.
     */
    private void sendUserInfo( MRGSMap userInfo )
    {
        MRGSLog.function();
        final MRGSMap userParams = new MRGSMap();
        userParams.addObject( "GET",
                              new MRGSMap( "action", "userLogin" ) );
        final MRGSMap userParamsPOST = new MRGSMap();
        userParamsPOST.addObject( "user", userInfo );
        userParams.addObject( "POST", userParamsPOST );
        MRGSTransferManager.addToSendingBuffer( userParams );

        // reload server data
        MRGSServerData.instance().loadData();
    }

    /**
     * Reads the file, decodes it with the users key, then unarchives it into a map. A missing
     * file, a null decode or any exception gives empty.
     */
    synchronized Optional< MRGSMap > loadUserInfo()
    {
        try
        {
            final byte[] encryptUsersInfo = MRGSFileManager.readFile( getUserInfoPath() );
            if ( encryptUsersInfo != null )
            {
                final byte[] decryptUsersInfo = MRGS.decode( encryptUsersInfo, MRGSDefine
                        .show_encript_string( MRGSDefine.PASTEBOARD_ENCRYPT_USERS ).getBytes() );
                if ( decryptUsersInfo != null )
                {
                    final MRGSArchive archiveUsersInfo = MRGSArchive.archiveWithData( decryptUsersInfo );
                    return Optional.ofNullable( ( MRGSMap ) archiveUsersInfo.decodeObject() );
                }
            }
        }
        catch ( Exception e )
        {
            MRGSLog.error( "MRGSUsers loadUsersInfo error decoding userinfo", e );
        }
        return Optional.empty();
    }

    /**
     * The older users file decodes to a map with one user map per key. Its values are collected
     * into a list in keySet order, and any failing step gives empty.
     */
    synchronized Optional< MRGSList > loadOldUsers()
    {
        try
        {
            final byte[] encryptUsersInfo = MRGSFileManager.readFile( getOldUsersInfoPath() );
            if ( encryptUsersInfo == null )
                return Optional.empty();

            final byte[] decryptUsersInfo = MRGS.decode
                    ( encryptUsersInfo,
                      MRGSDefine.show_encript_string( MRGSDefine.PASTEBOARD_ENCRYPT_USERS ).getBytes() );
            if ( decryptUsersInfo == null )
                return Optional.empty();

            final MRGSArchive archiveUsersInfo = MRGSArchive.archiveWithData( decryptUsersInfo );
            MRGSMap usersInfo = ( MRGSMap ) archiveUsersInfo.decodeObject();
            if ( usersInfo == null )
                return Optional.empty();

            MRGSList usersList = new MRGSList();
            for ( Object key : usersInfo.keySet() )
            {
                final MRGSMap user = ( MRGSMap ) usersInfo.get( key );
                usersList.add( user );
            }
            return Optional.of( usersList );
        }
        catch ( Exception e )
        {
            MRGSLog.error( "MRGSUsers loadUsersInfo error decoding userinfo", e );
        }
        return Optional.empty();
    }

    synchronized boolean resetUserInfo()
    {
        File usersFile = new File( getUserInfoPath() );
        // The result of File.delete is false when the file is absent or cannot be removed.
        return usersFile.delete();
    }

    /**
     * Mirrors loadUserInfo in reverse: it archives, encodes with the same key and writes. An empty
     * input or an exception returns false.
     */
    synchronized boolean saveUsersInfo( Optional< MRGSMap > usersInfoOptional )
    {
        if ( !usersInfoOptional.isPresent() )
        {
            MRGSLog.error( "can`t save, usersInfo is null" );
            return false;
        }
        try
        {
            final MRGSMap userInfo = usersInfoOptional.get();
            final MRGSArchive userInfoArchive = MRGSArchive.archiveWithObject( userInfo );

            final byte[] archiveData = userInfoArchive.encodeObject();

            final byte[] encryptData =
                    MRGS.encode( archiveData, MRGSDefine.show_encript_string( MRGSDefine.PASTEBOARD_ENCRYPT_USERS )
                            .getBytes() );
            return MRGSFileManager.writeFile( encryptData, getUserInfoPath() );
        }
        catch ( Exception e )
        {
            MRGSLog.error( "can`t save, usersInfo is null " + e.getMessage(), e );
            return false;
        }
    }

    String getUserInfoPath()
    {
        // The current record lives in mrgsuser.properties and the older user list in
        // users.properties, both under the pasteboard path.
        return MRGSFileManager.getPastboardPath() + "mrgsuser" + _extension;
    }

    String getOldUsersInfoPath()
    {
        return MRGSFileManager.getPastboardPath() + "users" + _extension;
    }
}
