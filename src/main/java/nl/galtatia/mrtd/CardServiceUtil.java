package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.euedl.service.DrivingLicenseService;
import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG4File;
import org.jmrtd.lds.icao.DG7File;

/**
 * A static utility for dealing with things related to reading.
 */
public final class CardServiceUtil {

  private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd");

  private static final Collection<Integer> protectedIcaoDataGroups;
  private static final Collection<Integer> unprotectedIcaoDataGroups;

  private static final Collection<Integer> protectedEdlDataGroups;
  private static final Collection<Integer> unprotectedEdlDataGroups;

  private static final Collection<Integer> progressIcaoDataGroups;
  private static final Collection<Integer> progressEdlDataGroups;

  static {
    // Fixed tables of data group numbers, made unmodifiable so that callers working from copies
    // cannot change the shared sets.
    protectedIcaoDataGroups = Collections.unmodifiableList(Arrays.asList(
        3,
        4 ));
    unprotectedIcaoDataGroups = Collections
      .unmodifiableList(Arrays.asList(
          1,
          2,
          5,
          6,
          7,
          8,
          9,
          10,
          11,
          12,
          13,
          14,
          15,
          16 ));
    protectedEdlDataGroups = Collections.unmodifiableList(Collections
      .<Integer>emptyList());
    unprotectedEdlDataGroups = Collections.unmodifiableList(Arrays.asList(
          1,
          2,
          3,
          4,
          5,
          6,
          7,
          8,
          9,
          10,
          11,
          12,
          13,
          14,
          15,
          16 ));

    // Data groups for which reading progress is reported.
    progressIcaoDataGroups = Collections.unmodifiableList(Arrays.asList(
          2,
          3,
          4 ));
    progressEdlDataGroups = Collections
      .unmodifiableList(Arrays.asList(6));
  }

  /** Do not allow instantiation. */
  private CardServiceUtil() {
  }

  /**
   * Gets a properly configured card access condition provider.
   *
   * @param cardService
   *          the card service to use
   * @param config
   *          the reader configuration
   * @return AbstractMRTDCardService the configured card access condition
   *         provider
   */
  public static AbstractMRTDCardService getService(final CardService cardService,
      final ReaderConfig config) {
    if (cardService == null) {
      throw new IllegalArgumentException("Cannot read from null");
    }

    if (config == null) {
      throw new IllegalArgumentException("Cannot use null configuration");
    }

    // A null document type makes the switch throw NullPointerException rather than reach the
    // default branch.
    final DocumentType type = config.getDocumentType();
    try {
      switch (type) {
      case ICAO_MRTD:
          return new PassportService(cardService, config.getMaxTranceiveSize(),
            config.getMaxBufferBlockSize(), config.isSFIEnabled(),
            config.shouldCheckMAC());
      case EU_EDL:
          return new DrivingLicenseService(cardService, config.getMaxTranceiveSize(),
            config.getMaxBufferBlockSize(), config.isSFIEnabled(),
            config.shouldCheckMAC());
      default:
            throw new IllegalArgumentException("Unsupported document type " + type);
      }
    } catch (CardServiceException e) {
      logger.log(Level.WARNING, "Cannot create service", e);
      throw new IllegalArgumentException("Cannot create service");
    }
  }

  /**
   * Gets the com file for the specified type.
   *
   * @param type
   *          the type of document
   * @param service
   *          the service to read with
   * @return
   *          the file
   * @throws IOException
   *           in case of problems
   * @throws CardServiceException
   *           in case of problems
   */
  public static InterpretedBytes<Object> getCOMFile(final DocumentType type,
      final AbstractMRTDCardService service)
      throws IOException, CardServiceException {
    // Parse failures are logged and swallowed, so the result always carries the raw bytes and
    // holds a null interpretation when parsing failed; read failures from getBytes still
    // propagate.
    Object file = null;
    switch (type) {
    case ICAO_MRTD:
      byte[] bytes = getBytes(service, PassportService.EF_COM);
      try {
        file = new COMFile(new ByteArrayInputStream(bytes));
      } catch (Exception e) {
        logger.log(Level.WARNING, "Could not parse COM file", e);
      }
      return new InterpretedBytes<Object>(bytes, file);
    case EU_EDL:
      // For EU_EDL the COM file is read by the literal file identifier 30 rather than a
      // PassportService constant.
      bytes = getBytes(service, (short) 30);
      try {
        file = new nl.galtatia.euedl.lds.COMFile(new ByteArrayInputStream(bytes));
      } catch (Exception e) {
        logger.log(Level.WARNING, "Could not parse COM file", e);
      }
      return new InterpretedBytes<Object>(bytes, file);
    default:
      throw new IllegalArgumentException("Unsupported document type " + type);
    }
  }

  /**
   * Gets the sod file for the specified type.
   *
   * @param type
   *          the type of document
   * @param service
   *          the service to read with
   * @return
   *          the file
   * @throws IOException
   *           in case of problems
   * @throws CardServiceException
   *           in case of problems
   */
  public static InterpretedBytes<SODFile> getSODFile(final DocumentType type,
      final AbstractMRTDCardService service)
      throws IOException, CardServiceException {
    SODFile file = null;
    switch (type) {
    case ICAO_MRTD:
      byte[] bytes = getBytes(service, PassportService.EF_SOD);
      try {
        file = new SODFile(new ByteArrayInputStream(bytes));
      } catch (Exception e) {
        logger.log(Level.WARNING, "Could not parse SOd file", e);
      }
      return new InterpretedBytes<SODFile>(bytes, file);
    case EU_EDL:
      // For EU_EDL the SOD is read by file identifier 29 but parsed with the same SODFile class as
      // ICAO.
      bytes = getBytes(service, (short) 29);
      try {
        file = new SODFile(new ByteArrayInputStream(bytes));
      } catch (Exception e) {
        logger.log(Level.WARNING, "Could not parse SOd file", e);
      }
      return new InterpretedBytes<SODFile>(bytes, file);
    default:
      throw new IllegalArgumentException("Unsupported document type " + type);
    }
  }

  public static InterpretedBytes<CVCAFile> getCVCAFile(final AbstractMRTDCardService service,
      final Collection<SecurityInfo> securityInfos) {
    // Every failure, from resolving the file identifier through reading, is logged and turned into
    // a null return, so unlike the other file getters this one never throws.
    try {
      final byte[] bytes = getBytes(service, SecurityInfoUtil.getCVCAFID(securityInfos));
      CVCAFile file = null;
      try {
        file = new CVCAFile(new ByteArrayInputStream(bytes));
      } catch (Exception e) {
        logger.log(Level.WARNING, "Could not parse CVCA file", e);
      }
      return new InterpretedBytes<CVCAFile>(bytes, file);

    } catch (IOException e) {
      logger.log(Level.WARNING, "Could not read EF.CVCA", e);
      return null;
    } catch (CardServiceException e) {
      logger.log(Level.WARNING, "Could not read EF.CVCA", e);
      return null;
    } catch (Exception e) {
      logger.log(Level.WARNING, "Could not read EF.CVCA", e);
      return null;
    }
  }

  public static InterpretedBytes<CardAccessFile> getCardAccessFile(final AbstractMRTDCardService service,
      final ReaderStatus status)
      throws IOException, CardServiceException {
    // Returns null without touching the card once stopping is requested; callers must treat null
    // as "not read", which is distinct from an unparseable file.
    if (status.shouldStopReading()) {
      logger.info("Not reading EF.CardAccess, interrupted.");
      return null;
    }
    final byte[] bytes = getBytes(service, PassportService.EF_CARD_ACCESS);
    CardAccessFile file = null;
    try {
      file = new CardAccessFile(new ByteArrayInputStream(bytes));
    } catch (Exception e) {
      logger.log(Level.WARNING, "Could not parse CardAccess file", e);
    }
    return new InterpretedBytes<CardAccessFile>(bytes, file);
  }

  public static InterpretedBytes<CardSecurityFile> getCardSecurityFile(final AbstractMRTDCardService service,
      final ReaderStatus status)
      throws IOException, CardServiceException {
    logger.info("Inspecting card security file");
    // Same stop rule as for EF.CardAccess: null means the file was skipped, not that it was
    // missing.
    if (status.shouldStopReading()) {
      logger.info("Not reading EF.CardSecurity, interrupted.");
      return null;
    }
    final byte[] bytes = getBytes(service, PassportService.EF_CARD_SECURITY);
    CardSecurityFile file = null;
    try {
      file = new CardSecurityFile(new ByteArrayInputStream(bytes));
    } catch (Exception e) {
      logger.log(Level.WARNING, "Could not parse CardSecurity file", e);
    }
    return new InterpretedBytes<CardSecurityFile>(bytes, file);
  }

  /**
   * Gets the map of data group number to length.
   *
   * @param streams the streams to process
   * @return the lengths
   */
  public static Map<Integer, Integer> getDataGroupLengths(final Map<Integer, CardFileInputStream> streams) {
    final Map<Integer, Integer> result = new TreeMap<Integer, Integer>();

    for (final Map.Entry<Integer, CardFileInputStream> entry : streams.entrySet()) {
      final int dataGroupNumber = entry.getKey();
      final CardFileInputStream stream = entry.getValue();
      // A null stream counts as length 0, so every data group in the input map appears in the
      // result, sorted by number because of the TreeMap.
      result.put(dataGroupNumber, stream == null ? 0 : stream.getLength());
    }
    return result;
  }

  /**
   * Gets the total length of the lds.
   *
   * @param lengths the data group lengths
   * @return the total length
   */
  public static int getLDSLength(final Map<Integer, Integer> lengths) {
    int result = 0;
    for (Map.Entry<Integer, Integer> entry : lengths.entrySet()) {
      final Integer length = entry.getValue();
      // Null lengths count as 0. The sum is a plain int and is not checked for overflow.
      result = result + (length == null ? 0 : length.intValue());
    }
    return result;
  }

  /**
   * Gets a card file input stream for the card service from the file specified
   * by the fid if it should not be stopped (otherwise null).
   *
   * @param cardService
   *          the card service
   * @param fid
   *          the fid
   * @param maxBlockSize
   *          the block size
   * @param status
   *          information about the reader status
   * @return the stream
   * @throws CardServiceException
   *           in case the file cannot be read.
   */
  public static CardFileInputStream getInputStream(final AbstractMRTDCardService cardService,
      final short fid, final int maxBlockSize, final ReaderStatus status)
      throws CardServiceException {

    // Returns null instead of opening the file when stopping is requested, so callers must check
    // for null before using the stream.
    if (status.shouldStopReading()) {
      return null;
    }

    return cardService.getInputStream(fid, maxBlockSize);
  }

  /**
   * Gets the bytes from the <code>FID</code> <code>fid</code> using
   * <code>cardService</code>.
   *
   * @param cardService
   *          the card service
   * @param fid
   *          the fid
   * @return
   *         the contents
   * @throws IOException
   *           in case of problems
   * @throws CardServiceException
   *           in case of problems
   */
  public static byte[] getBytes(final AbstractMRTDCardService cardService, final short fid)
      throws IOException, CardServiceException {
    DataInputStream dataIn = null;
    CardFileInputStream in = null;
    try {
      in = cardService.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE);

      // The array is sized from the length the card stream reports, and readFully throws
      // EOFException if fewer bytes arrive, so a short read never returns a partly zero-filled
      // array.
      final byte[] bytes = new byte[in.getLength()];
      dataIn = new DataInputStream(in);
      dataIn.readFully(bytes);

      return bytes;
    } finally {
      if (dataIn != null) {
        dataIn.close();
      }
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Reads from <code>inputStream</code> into a byte array, unless
   * <code>status</code> indicates that further reading is not permitted and
   * the reading should stop.
   *
   * @param inputStream
   *          the input stream
   * @param status
   *          the status providing the information if reading should stop
   * @return the bytes
   * @throws IOException
   *           in case of problems reading
   */
  public static byte[] readBytes(final InputStream inputStream, final ReaderStatus status)
      throws IOException {
    // Reads in chunks of 16384 bytes; the output grows as needed, so the chunk size limits only
    // the size of each read, not the total.
    return readBytes(inputStream, 16384, status);
  }

  /**
   * Reads from <code>inputStream</code> into a byte array, unless
   * <code>status</code> indicates that further reading is not permitted and
   * the reading should stop.
   *
   * @param inputStream
   *          the input stream
   * @param bufferSize
   *          the buffer size
   * @param status
   *          the status providing the information if reading should stop
   * @return the bytes
   * @throws IOException
   *           in case of problems reading
   */
  public static byte[] readBytes(final InputStream inputStream, final int bufferSize,
      final ReaderStatus status)
      throws IOException {
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      final byte[] buffer = new byte[bufferSize];
      int bytesRead = -1;
      // The stop check runs after each read has already returned, so a chunk of up to bufferSize
      // bytes that was read is dropped, and the partial result collected so far is returned
      // without an exception.
      while ((bytesRead = inputStream.read(buffer, 0, bufferSize)) != -1) {
        if (status.shouldStopReading()) {
          break;
        }
        outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
      return outputStream.toByteArray();
    } finally {
      outputStream.close();
    }
  }

  /**
   * Interprets <code>bytes</code> as data group <code>dataGroupNumber</code>.
   *
   * @param type
   *          the type
   * @param dataGroupNumber
   *          the data group number
   * @param bytes
   *          the bytes making up the content
   * @return the data group object
   * @throws IOException
   *           in case of problems
   */
  public static Object interpretDataGroup(final DocumentType type,
      final int dataGroupNumber, final byte[] bytes) throws IOException {
    switch (type) {
    case ICAO_MRTD:
      return interpretICAODataGroup(dataGroupNumber, bytes);
    case EU_EDL:
      return interpretEDLDataGroup(dataGroupNumber, bytes);
    default:
      throw new IllegalArgumentException("Unsupported document type " + type);
    }
  }

  /**
   * Interprets <code>bytes</code> as data group <code>dataGroupNumber</code>.
   *
   * @param dataGroupNumber
   *          the data group number
   * @param bytes
   *          the bytes making up the content
   * @return the data group object
   * @throws IOException
   *           in case of problems
   */
  public static Object interpretEDLDataGroup(final int dataGroupNumber, final byte[] bytes)
      throws IOException  {
    ByteArrayInputStream input = new ByteArrayInputStream(bytes);
    switch (dataGroupNumber) {
    // EDL numbers map to different parser classes than ICAO: EDL group 6 is parsed as a DG2File,
    // 13 as a DG15File and 14 as a DG14File; numbers not listed here come back as the raw bytes.
    case 1:
      return new DG1File(input);
    case 5:
      return new DG5File(input);
    case 6:
      return new DG2File(input);
    case 11:
      return new DG11File(input);
    case 12:
      return new DG12File(input);
    case 13:
      return new DG15File(input);
    case 14:
      return new DG14File(input);
    default:
      return bytes;
    }

  }

  /**
   * Interprets <code>bytes</code> as data group <code>dataGroupNumber</code>.
   *
   * @param dataGroupNumber
   *          the data group number
   * @param bytes
   *          the bytes making up the content
   * @return the data group object
   * @throws IOException
   *           in case of problems
   */
  public static Object interpretICAODataGroup(final int dataGroupNumber, final byte[] bytes)
      throws IOException  {
    // A null input gives null here, whereas interpretEDLDataGroup passes null on to
    // ByteArrayInputStream.
    if (bytes == null) {
      return null;
    }
    ByteArrayInputStream input = new ByteArrayInputStream(bytes);
    // Only groups 1, 2, 3, 4, 7, 11, 12, 14 and 15 get a parsed object; any other number returns
    // the input array itself, so callers must handle both a parsed file and a byte[].
    switch (dataGroupNumber) {
    case 1:
      return new org.jmrtd.lds.icao.DG1File(input);
    case 2:
      return new DG2File(input);
    case 3:
      return new DG3File(input);
    case 4:
      return new DG4File(input);
    case 7:
      return new DG7File(input);
    case 11:
      return new org.jmrtd.lds.icao.DG11File(input);
    case 12:
      return new org.jmrtd.lds.icao.DG12File(input);
    case 14:
      return new DG14File(input);
    case 15:
      return new DG15File(input);
    default:
      return bytes;
    }
  }

  /**
   * Looks up the fid for the specific data group number.
   *
   * @param type
   *          the document type
   * @param dataGroupNumber
   *          the number
   * @return
   *          the fid
   */
  public static short lookupFIDByDataGroupNumber(final DocumentType type,
      final int dataGroupNumber) {
    switch (type) {
    case ICAO_MRTD:
      return LDSFileUtil.lookupFIDByDataGroupNumber(dataGroupNumber);
    case EU_EDL:
      return DrivingLicenseFile
        .lookupFIDByDataGroupNumber(dataGroupNumber);
    default:
      throw new IllegalArgumentException("Unsupported document type " + type);
    }
  }

  public static List<Integer> getProtectedDataGroupNumbers(
      final DocumentType type, final List<Integer> readableDatagroups) {
    switch (type) {
    case ICAO_MRTD:
      // Always starts from the fixed protected set; passing null for readableDatagroups means no
      // filtering, while an empty list gives an empty result. Each call returns a new list that
      // the caller may modify.
      List<Integer> result = new ArrayList<Integer>(protectedIcaoDataGroups);
      if (readableDatagroups != null) {
        result.retainAll(readableDatagroups);
      }
      return result;
    case EU_EDL:
      // No EDL data group is in the protected set, so this branch always returns an empty list.
      result = new ArrayList<Integer>(protectedEdlDataGroups);
      if (readableDatagroups != null) {
        result.retainAll(readableDatagroups);
      }
      return result;
    default:
      throw new IllegalArgumentException("Unsupported document type " + type);
    }
  }

  public static List<Integer> getUnprotectedDataGroupNumbers(
      final DocumentType type, final List<Integer> readableDatagroups) {
    switch (type) {
    case ICAO_MRTD:
      // Same filtering rule as for protected groups, applied to the fixed unprotected set. For
      // ICAO, groups 3 and 4 appear only in the protected set.
      List<Integer> result = new ArrayList<Integer>(unprotectedIcaoDataGroups);
      if (readableDatagroups != null) {
        result.retainAll(readableDatagroups);
      }
      return result;
    case EU_EDL:
      result = new ArrayList<Integer>(unprotectedEdlDataGroups);
      if (readableDatagroups != null) {
        result.retainAll(readableDatagroups);
      }
      return result;
    default:
      throw new IllegalArgumentException("Unsupported document type " + type);
    }
  }

  public static List<Integer> getOnlyAllowedDGs(final DocumentType type,
      final List<Integer> dataGroups, final List<Short> allowedDGs) {
    // Null means no restriction, and the caller's own list is returned as it is rather than
    // copied.
    if (allowedDGs == null) {
      return dataGroups;
    }
    List<Integer> result = new ArrayList<Integer>(dataGroups.size());
    Iterator<Integer> iter = dataGroups.iterator();
    while (iter.hasNext()) {
      int dataGroup = iter.next();
      // Each data group number is first turned into its file identifier for this document type and
      // then matched against allowedDGs, which holds file identifiers, not data group numbers.
      if (allowedDGs.contains(lookupFIDByDataGroupNumber(type, dataGroup))) {
        result.add(dataGroup);
      }
    }
    return result;
  }

  public static boolean shouldReportProgress(final DocumentType type,
      final int dataGroupNumber) {
    switch (type) {
    case ICAO_MRTD:
      // Progress is reported only for the large groups listed in the static block: ICAO 2, 3 and
      // 4, and EDL 6. Unknown document types report nothing instead of throwing.
      return progressIcaoDataGroups.contains(dataGroupNumber);
    case EU_EDL:
      return progressEdlDataGroups.contains(dataGroupNumber);
    default:
      return false;
    }
  }

  /**
   * Gets the dg list.
   *
   * @param type
   *          the document type
   * @param dgFile
   *          the contents of the file listing the datagroups
   * @return the list
   */
  public static List<Integer> getDGList(final DocumentType type, final Object dgFile) {
    // A null file gives an immutable empty list. Otherwise dgFile must be the COM class matching
    // type, or the cast throws ClassCastException.
    if (dgFile == null) {
      return Collections.emptyList();
    }
    switch (type) {
    case ICAO_MRTD:
      final List<Integer> result = new ArrayList<Integer>();
      // Tags are converted to numbers and sorted; for EDL the file's own list is returned as it
      // is, neither copied nor sorted.
      result.addAll(toDataGroupList(((COMFile) dgFile).getTagList()));
      Collections.sort(result);
      return result;
    case EU_EDL:
      return ((nl.galtatia.euedl.lds.COMFile)dgFile).getDGNumbers();
    default:
      throw new IllegalArgumentException("Unsupported document type " + type);
    }
  }

  /**
   * Gets the dg list from the sod file.
   *
   * @param sodFile the sodfile
   * @return the list
   */
  public static List<Integer> getDGList(final SODFile sodFile) {
    final List<Integer> result = new ArrayList<Integer>();
    if (sodFile == null) {
      return result;
    }
    // The data group numbers come from the keys of the hash map in the SOD, sorted ascending; a
    // null SOD gives an empty list that can be modified.
    result.addAll(sodFile.getDataGroupHashes().keySet());
    Collections.sort(result);
    return result;
  }

  /**
   * Converts the array of tags from the COM file to a list
   * of datagroup numbers.
   *
   * @param tags the tags of the datagroups
   * @return a list of datagroup numbers
   */
  public static List<Integer> toDataGroupList(final int[] tags) {
    if (tags == null) {
      return Collections.emptyList();
    }

    final List<Integer> result = new ArrayList<Integer>(tags.length);
    for (int tag : tags) {
      try {
        // Unknown tags are logged and skipped, so the result may be shorter than tags. Only
        // NumberFormatException is caught here.
        result.add(Integer.valueOf(LDSFileUtil
          .lookupDataGroupNumberByTag(tag)));
      } catch (final NumberFormatException e) {
        logger.log(Level.WARNING, "Could not find DG number for tag: "
            + Integer.toHexString(tag), e);
        /* Proceed without this DG. */
      }
    }
    return result;
  }
}
