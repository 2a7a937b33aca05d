/*
 * Lists the mobile keys held on the secure element. Each public method opens an admin session from
 * the provider, runs a list-ADF command, and turns every returned Oid/Metadata pair into a
 * MobileKey. The two public methods differ only in the flag passed as the second argument to
 * Commands.listAdf. The session is closed in a finally block whether listing succeeds or throws,
 * and failures of the command are rethrown as SecureElementException or ApiException.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class provides functionality for listing MobileKey objects from Mobile Key data objects
 * stored on the secure element.
 *
 */

public class MobileKeyLister {

  private final SeosSecureElementSession sessionProvider;

  public MobileKeyLister(final SeosSecureElementSession provider) {
    sessionProvider = provider;
  }

  private List<MobileKey> queryKeys(final boolean all) throws SessionException {
    Session session = null;
    try {

      // If openSession throws SessionException, it reaches the caller while session is still null,
      // so the finally block skips close.
      session = sessionProvider.openSession(MobileKeys.ADMIN_SESSION_PARAMS);

      return toMobileKeys(fetchAdfMetadata(session, all));

    } finally {
      if (session != null) {
        session.close();
      }
    }
  }

  @SuppressWarnings("unchecked")
  private Map<Oid, Metadata> fetchAdfMetadata(final Session session, final boolean all) {
    try {
      // The first listAdf argument is always true here; the second carries the caller's all flag.
      final CommandResult result = session.execute(Commands.listAdf(true, all));
      // Any exception from this status check is converted by the catch blocks below before
      // responseData is read.
      CommandResultChecker.checkSuccess(result,
              StringDecoder.decodeString("",
                      (char) (XorShiftRandom.nextInt() ^ 0x4CDEF95E),
                      (char) (XorShiftRandom.nextInt() ^ 0x4CDEF9A5)));
      // At runtime the cast checks only for Map; if the data is not a Map, the ClassCastException
      // is caught below and becomes an ApiException.
      return (Map<Oid, Metadata>) result.responseData();
    } catch (final SeosException e) {
      throw new SecureElementException(
              StringDecoder.decodeStringB("",
                      (char) (CharCodesA.nextCode() ^ 0xBA093E82),
                      (char) (CharCodesD.nextCode() ^ 0xAA9955F1),
                      (char) (XorShiftRandom.nextInt() ^ 0x4CDEF9A6)), e);
    } catch (final Exception e) {
      // SeosException is caught first, so only other exceptions, including runtime ones, end up as
      // UNKNOWN_ERROR.
      throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
    }
  }

  private List<MobileKey> toMobileKeys(final Map<Oid, Metadata> adfs) {
    final List<MobileKey> mobileKeyResponseList = new LinkedList<MobileKey>();
    // The list follows the map's iteration order, and an empty map yields an empty list rather
    // than null.
    for (final Map.Entry<Oid, Metadata> mapEntry : adfs.entrySet()) {
      mobileKeyResponseList.add(new MobileKey(mapEntry.getKey(), mapEntry.getValue()));
    }
    return mobileKeyResponseList;
  }

  public List<MobileKey> listActiveKeys() throws SessionException {
    return queryKeys(false);
  }

  public List<MobileKey> listAllKeys() throws SessionException {
    return queryKeys(true);
  }

}
