/*
 * Runs Seos operations over one secure element connection. Most operations first run the step
 * action, then open the connection by polling until it is free, select the applet where needed,
 * and do their work. openSession and openReaderSession hand the open connection to the returned
 * wrapper and close it only on failure, while runScript always closes it. uninstall and wipeVault
 * use the connection without opening it. Retry timing is kept per instance and applies to every
 * later open.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElementSession {
   private static final Logger      logger = LoggerFactory.getLogger(SeosSecureElementSession.class);
   private static final int busyRetryPauseMs = 20;
   private static final int busyRetryTimeoutMs = 2000;
   /**
    * Start at the class defaults of 20 ms pause and 2000 ms timeout until setRetryPolicy replaces
    * them.
    */
   private int retryPauseMs = busyRetryPauseMs;
   private int retryTimeoutMs = busyRetryTimeoutMs;
   private final SeosConnection     seosConnection;
   private final SecureElementConnection connection;
   private StepAction stateGuard;

   /**
    * The supplied StepAction is executed before opening sessions, running scripts and uninstalling.
    *
    * @param connection the secure element connection to use
    * @param stepAction the action executed before those operations
    */
   public SeosSecureElementSession(SecureElementConnection connection, StepAction stepAction) {
      this.connection = connection;
      this.seosConnection = new SeosConnection(connection);
      this.stateGuard = stepAction;
   }

   public byte[] getAppletAid() {
      return SeosConstants.getSeosAppletAid();
   }

   public Session openSession(SessionParameters sessionParameters) throws SessionException {
      // Runs before any connection work, so if it throws, the connection is never opened.
      stateGuard.execute();

      openConnectionWithRetry(connection, retryTimeoutMs, retryPauseMs);
      try {
         connection.select(SeosConstants.getSeosAppletAid(), false);
         // On success the connection stays open and is owned by the returned SessionWrapper.
         return new SessionWrapper(connection, seosConnection.establishSession(sessionParameters));
      } catch (SessionException | RuntimeException e) {
         // Closing before rethrowing keeps a failed select or session setup from holding the
         // connection, which would make later openConnectionWithRetry calls wait until they time
         // out.
         connection.close();
         throw e;
      } catch (IOException e) {
         connection.close();
         // Checked I/O failures are wrapped in the SDK connection exception, so callers only deal
         // with SessionException and unchecked types.
         throw new SecureElementConnectionException(StringDecoder.decodeString("",
                 (char) (PrimaryCharSource.seed() ^ 0xba093e76),
                 (char) (SecondaryCharSource.seed() ^ 0x4cdef9a0)), e);
      }
   }

   public ReaderSession openReaderSession(byte[] key, boolean appletSelected) {
      stateGuard.execute();

      openConnectionWithRetry(connection, retryTimeoutMs, retryPauseMs);
      try {
         // No applet select here; the appletSelected flag is passed to the wrapper unchanged.
         return new ReaderSessionWrapper(connection, key, appletSelected);
      } catch (RuntimeException e) {
         connection.close();
         throw e;
      } catch (IOException e) {
         connection.close();
         throw new SecureElementConnectionException(StringDecoder.decodeStringWithThreeKeys("",
                 (char) (TertiaryCharSource.seed() ^ 0x980404ed),
                 (char) (PrimaryCharSource.seed() ^ 0xba093efb),
                 (char) (CharSourceA.seed() ^ 0xaa995516)), e);
      }
   }

   public ScriptResult runScript(CommandList scriptBundle) {
      stateGuard.execute();

      openConnectionWithRetry(connection, retryTimeoutMs, retryPauseMs);
      try {
         connection.select(getAppletAid(), false);
         List responses = new SeosOfflineScriptExecutor(connection).execute(scriptBundle.getCommands());

         return new ScriptResult(responses);
      } catch (IOException e) {
         throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, StringDecoder.decodeString("",
                 (char) (PrimaryCharSource.seed() ^ 0xba093e17),
                 (char) (PrimaryCharSource.seed() ^ 0xba093ebb)));
      } finally {
         // Unlike the session methods, scripts are self-contained, so the connection is closed on
         // success and on failure alike.
         connection.close();
      }
   }

   public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters uninstallParameters) {
      stateGuard.execute();

      try {
         // Works on the connection as it is, without opening it, and any exception becomes FAILED
         // rather than propagating.
         return connection.uninstall(uninstallParameters);
      } catch (Exception e) {
         return SecureElementConnection.UninstallResult.FAILED;
      }
   }

   /**
    * Removes the vault through the secure element connection.
    *
    * @return the result reported by the connection
    */
   public boolean wipeVault() {
      return connection.removeVault();
   }

   /**
    * Waits until the connection is free and opens it. The second argument is the total time to wait,
    * the third one the pause between attempts.
    */
   public void openConnectionWithRetry(SecureElementConnection connection, int timeoutMs, int pauseMs) {
      // With the defaults, each pass checks once, sleeps 20 ms and subtracts 20 from 2000, so
      // there are 100 checks before SDK_BUSY. A pause of zero never lowers the timeout, so the
      // loop keeps polling until the connection frees.
      do {
         // Locking on the connection makes the open check and open() one step for threads that
         // lock the same object, so two callers cannot both open it.
         synchronized (connection) {
            if (!connection.isConnectionOpen()) {
               connection.open();
               return;
            }
         }
         // An interrupt restores the flag and stops waiting, which leads straight to the SDK_BUSY
         // exception.
         try { Thread.sleep(pauseMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
      } while ((timeoutMs -= pauseMs) > 0);

      throw new ApiException(InternalErrorCode.SDK_BUSY, StringDecoder.decodeString("",
              (char) (TertiaryCharSource.seed() ^ 0x98040405),
              (char) (PrimaryCharSource.seed() ^ 0xba093eb1)));
   }

   /**
    * Takes the pause first and the timeout second, the reverse of openConnectionWithRetry's
    * argument order.
    */
   public void setRetryPolicy(int retryPauseMs, int retryTimeoutMs) {
      this.retryPauseMs = retryPauseMs;
      this.retryTimeoutMs = retryTimeoutMs;
   }
}
