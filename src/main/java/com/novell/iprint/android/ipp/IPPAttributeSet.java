/*
 * Parses an IPP response read from an IPPHttp connection into a list of attribute groups.
 * readAttributes first reads the HTTP response header, skipping any 100 Continue replies. It then
 * reads the IPP version, status code and request id, and throws IPPException if any of these reads
 * fails, if the version is unsupported, or if the status is a redirection, client error or server
 * error. Next it reads tag bytes until the end-of-attributes tag or a null read: each group
 * delimiter starts a new IPPAttributeGroup through createGroup, and each value tag reads a name
 * and a typed value into the current attribute. interpretIppStatus only logs a readable name for
 * the status code.
 */
package com.novell.iprint.android.ipp;

import com.novell.iprint.android.ipp.exception.IPPException;

import java.util.ArrayList;

/**
 * The version, tag and delimiter constants in the switch below are reached unqualified through
 * IPP. Parsed groups accumulate in attrGroupPtr and readAttributes never clears it, so each call
 * appends to whatever an earlier call left there.
 */
public class IPPAttributeSet
  extends IPP
{
  /**
   * Holds the groups in the order their delimiter tags appear in the response; final fixes the
   * list reference, not its contents.
   */
  final ArrayList<IPPAttributeGroup> attrGroupPtr = new ArrayList();
  short version;
  byte lastMatchingDelimiterTag;

  /**
   * Returns normally only after the end-of-attributes tag or when getByte yields null; every other
   * failure, including a non-success status, surfaces as an IPPException. Groups created before a
   * failure stay in attrGroupPtr.
   */
  public void readAttributes(IPPHttp http)
    throws IPPException
  {
    IPPError.printDebugString("IPPAttributeSet.readAttributes()");
    // group and attribute are declared outside the tag loop so that later tags keep adding to the
    // group and attribute set by earlier tags.
    IPPAttributeGroup group = null;
    IPPAttribute attribute = null;

    // skip any "100 Continue" responses
    do
    {
      http.httpReadResponseHeader();
    } while (http.recvHTTPStatus == 100);

    IPPError.printDebugString("IPPAttributeSet.readAttributes() trying getShort");
    // The IPP header is read in order as a two-byte version, a two-byte status code and a
    // four-byte request id; each getter's null result is treated as a failed read.
    Short header = http.getShort();
    IPPError.printDebugString("IPPAttributeSet.readAttributes() got getShort");
    if (header == null)
    {
      IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(version) failed");
      throw new IPPException("IPPAttributeSet.readAttributes - getShort(version) failed", IPPError.IPP_ERR_GET_SHORT);
    }

    short responseVersion = header.shortValue();
    // Only the two supported versions continue; for example, a reply version of 0x200 is logged in
    // hex and rejected with IPP_ERR_BAD_VERSION.
    if ((responseVersion != IPP_VERSION_1_0) && (responseVersion != IPP_VERSION_1_1)) {
      String message = "IPPAttributeSet.readAttributes (Bad IPP VERSION 0x" + Integer.toHexString(responseVersion) + ")";
      IPPError.printDebugString(message);
      throw new IPPException(message, IPPError.IPP_ERR_BAD_VERSION);
    }

    IPPError.printDebugString("IPPAttributeSet.readAttributes (VERSION=0x" + Integer.toHexString(responseVersion) + ")");

    header = http.getShort();
    if (header == null)
    {
      IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(status code) failed");
      throw new IPPException("IPPAttributeSet.readAttributes - getShort(status code) failed", IPPError.IPP_ERR_GET_SHORT);
    }

    int status = header.shortValue();
    // The status name is logged first, so it appears in the debug output even when one of the
    // checks below throws.
    interpretIppStatus((short)status);
    // Checks run from the highest range down: 1280 (0x500) and above are server errors, 1024
    // (0x400) to 1279 are client errors, and 768 (0x300) to 1023 are redirections; anything lower
    // counts as success and parsing continues.
    if (status >= 1280) {
      String message = "Request (SERVER_ERROR) - bad status code (0x" + Integer.toHexString(status) + ")";
      IPPError.printDebugString(message);
      throw new IPPException(message, status);
    }

    // Only 1027 and 1030 get their own error codes; any other client error, for example 0x401
    // (1025, client-error-forbidden), is thrown with the raw status as its code.
    if (status >= 1024) {
      if (status == 1027) {
        IPPError.printDebugString("Request (CLIENT_ERROR) - IPP_CLIENT_ERROR Unauthorized user");
        throw new IPPException("Request (CLIENT_ERROR) - IPP_CLIENT_ERROR Unauthorized user", IPPError.IPP_ERR_CLIENT_UNAUTHORIZED);
      }

      if (status == 1030) {
        IPPError.printDebugString("Request (CLIENT_ERROR) - IPP_CLIENT_ERROR not found");
        throw new IPPException("Request (CLIENT_ERROR) - IPP_CLIENT_ERROR not found", IPPError.IPP_ERR_CLIENT_NOT_FOUND);
      }

      String message = "Request (CLIENT_ERROR) - bad status code (0x" + Integer.toHexString(status) + ")";
      IPPError.printDebugString(message);
      throw new IPPException(message, status); }
    if (status >= 768) {
      String message = "Request (Redirected) - bad status code (0x" + Integer.toHexString(status) + ")";
      IPPError.printDebugString(message);
      throw new IPPException(message, status);
    }

    // The request id is read and logged but not compared with anything here.
    Integer requestId = http.getInt();

    if (requestId == null)
    {
      IPPError.printDebugString("IPPAttributeSet.readAttributes - getInt(request id) failed");
      throw new IPPException("IPPAttributeSet.readAttributes - getInt(request id) failed", IPPError.IPP_ERR_GET_INT);
    }

    IPPError.printDebugString("IPPAttributeSet.readAttributes (REQUESTID=0x" + Integer.toHexString(requestId.intValue()) + ")");

    // done is set only by the end-of-attributes tag; every other exit from the loop is an
    // exception or a null tag byte.
    int done = 0;
    while (done == 0) {
      Byte tagByte = http.getByte();
      // A null tag byte ends parsing without an error, so a response cut off before its
      // end-of-attributes tag still returns with the groups read so far.
      if (tagByte == null) {
        break;
      }
      byte tag = tagByte.byteValue();
      // The reserved delimiter is rejected before the switch, with its own message, instead of
      // reaching the generic unknown-tag error.
      if (tag == DELIMITER_RESERVED) {
        IPPError.printDebugString("IPPAttributeSet.readAttributes - (DELIMITER_RESERVED - not supported)");
        throw new IPPException("IPPAttributeSet.readAttributes - (DELIMITER_RESERVED - not supported)", IPPError.IPP_ERR_BAD_DELIMITER);
      }

      // name shown for a value that carries no attribute name of its own
      String name = "Additional Value";
      // length is reused for both the name length and the value length of each attribute.
      Short length;
      short nameLength;
      IPPValue value;

      // Delimiter tags open groups. Every value tag follows one layout: a two-byte name length,
      // the name, a two-byte value length, then the value. A zero name length means the value
      // belongs to the attribute still held in attribute from an earlier iteration.
      switch (tag)
      {

      // Setting done makes the while loop exit after this iteration, so no further bytes are read.
      case DELIMITER_END_OF_ATTR_TAG: 
        IPPError.printDebugString("(END OF ATTRS)");
        done = 1;
        break;

      // Each group delimiter, even a repeated kind, creates a fresh group and makes it current.
      // attribute is not reset, so it still points into the previous group until the next named
      // value arrives.
      case DELIMITER_OPERATION_ATTR_TAG: 
        IPPError.printDebugString("(START OPERATION ATTRS)");
        group = createGroup(tag);
        break;

      case DELIMITER_JOB_ATTR_TAG: 
        IPPError.printDebugString("(START JOB ATTRS)");
        group = createGroup(tag);
        break;

      case DELIMITER_PRINTER_ATTR_TAG: 
        IPPError.printDebugString("(START PRINTER ATTRS)");
        group = createGroup(tag);
        break;

      case DELIMITER_UNSUPPORTED_ATTR_TAG: 
        IPPError.printDebugString("(START OF UNSUPPORTED ATTRS)");
        group = createGroup(tag);
        break;

      case DELIMITER_RESOURCE_ATTR_TAG: 
        IPPError.printDebugString("(START RESOURCE ATTRS)");
        group = createGroup(tag);
        break;

      case DELIMITER_REPOSITORY_ATTR_TAG: 
        IPPError.printDebugString("(START REPOSITORY ATTRS)");
        group = createGroup(tag);
        break;

      case DELIMITER_IDS_ATTR_TAG: 
        IPPError.printDebugString("(START IDS ATTRS)");
        group = createGroup(tag);
        break;

      // The three integer-like tags share one path, and each value is stored as a plain int.
      case INTEGER_RESERVED: 
      case INTEGER_INTEGER: 
      case INTEGER_ENUM: 
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(INTEGER_??) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(INTEGER_??) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        nameLength = length.shortValue();
        // Only a nonzero name length creates a new attribute; with zero, name stays "Additional
        // Value" for logging and the value is appended to the existing attribute.
        if (nameLength != 0)
        {
          name = http.getString(nameLength);
          if (name == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getString(INTEGER_??) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getString(INTEGER_??) failed", IPPError.IPP_ERR_GET_STRING);
          }

          // A named value that arrives before any group delimiter has no group to join, so it is
          // rejected with IPP_ERR_INVALID_CODEPATH.
          if (group == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

          // The new attribute becomes current, so any following zero-name values, of whatever tag,
          // are appended to it.
          attribute = group.createAttribute(tag, name);
        }

        // value length; the value itself is always a four-byte integer
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(INTEGER_??) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(INTEGER_??) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        // The value length read above is not consulted: exactly four bytes are taken, so the
        // stream position assumes that length is 4.
        Integer integerValue = http.getInt();
        if (integerValue == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getInt(INTEGER_??) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getInt(INTEGER_??) failed", IPPError.IPP_ERR_GET_INT);
        }

        int intValue = integerValue.intValue();
        IPPError.printDebugString("INTEGER/ENUM " + name + ":" + Integer.toString(intValue));
        value = new IPPValue(intValue);
        // This check fires when the first value tag carries a zero name length and no attribute
        // exists yet.
        if (attribute == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

        attribute.addAttributeValue(value);
        break;

      // Booleans use the same name handling as integers but keep the raw byte; no conversion to
      // true or false happens here.
      case INTEGER_BOOLEAN: 
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(INTEGER_BOOLEAN) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(INTEGER_BOOLEAN) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        nameLength = length.shortValue();
        if (nameLength != 0)
        {
          name = http.getString(nameLength);
          if (name == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getString(INTEGER_BOOLEAN) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getString(INTEGER_BOOLEAN) failed", IPPError.IPP_ERR_GET_STRING);
          }

          if (group == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

          attribute = group.createAttribute(tag, name);
        }

        // value length; the value itself is always a single byte
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(INTEGER_BOOLEAN) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(INTEGER_BOOLEAN) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        Byte booleanByte = http.getByte();
        if (booleanByte == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getByte(INTEGER_BOOLEAN) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getByte(INTEGER_BOOLEAN) failed", IPPError.IPP_ERR_GET_BYTE);
        }

        byte booleanValue = booleanByte.byteValue();
        IPPError.printDebugString("BOOLEAN " + name + ":" + Byte.toString(booleanValue));
        value = new IPPValue(booleanValue);
        if (attribute == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

        attribute.addAttributeValue(value);
        break;

      // All text-like tags share one path, and each value is read as a string of exactly the
      // announced value length.
      case CHARACTERSTRING_RESERVED: 
      case CHARACTERSTRING_TEXT_NO_LANG: 
      case CHARACTERSTRING_NAME_NO_LANG: 
      case CHARACTERSTRING_RESERVED2: 
      case CHARACTERSTRING_KEYWORD: 
      case CHARACTERSTRING_URI: 
      case CHARACTERSTRING_URISCHEME: 
      case CHARACTERSTRING_CHARSET: 
      case CHARACTERSTRING_NATURAL_LANG: 
      case CHARACTERSTRING_MIMEMEDIATYPE: 
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(CHARACTERSTRING_???) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(CHARACTERSTRING_???) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        nameLength = length.shortValue();
        if (nameLength != 0)
        {
          name = http.getString(nameLength);
          if (name == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getString(CHARACTERSTRING_????) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getString(CHARACTERSTRING_????) failed", IPPError.IPP_ERR_GET_STRING);
          }

          if (group == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

          attribute = group.createAttribute(tag, name);
        }

        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(CHARACTERSTRING_???) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(CHARACTERSTRING_???) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        // Unlike the integer cases, the value length here decides how many bytes are consumed; for
        // example, a length of 5 reads the five bytes that follow as the text.
        String text = http.getString(length.shortValue());
        if (text == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getString(CHARACTERSTRING_????) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getString(CHARACTERSTRING_????) failed", IPPError.IPP_ERR_GET_STRING);
        }

        IPPError.printDebugString("CHARACTERSTRING " + name + ":" + text);
        value = new IPPValue(text);
        if (attribute == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

        attribute.addAttributeValue(value);
        break;

      // A range is stored as an IPPRange built from a lower and then an upper four-byte integer,
      // read in that order; the announced value length is not checked.
      case OCTETSTRING_RANGEOFINTEGER: 
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(OCTETSTRING_RANGEOFINTEGER) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(OCTETSTRING_RANGEOFINTEGER) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        nameLength = length.shortValue();
        if (nameLength != 0)
        {
          name = http.getString(nameLength);
          if (name == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getString(OCTETSTRING_RANGEOFINTEGER) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getString(OCTETSTRING_RANGEOFINTEGER) failed", IPPError.IPP_ERR_GET_STRING);
          }

          if (group == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

          attribute = group.createAttribute(tag, name);
        }

        // value length; the value itself is always two four-byte integers
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(OCTETSTRING_RANGEOFINTEGER) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(OCTETSTRING_RANGEOFINTEGER) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        Integer lowerValue = http.getInt();
        if (lowerValue == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getInt(OCTETSTRING_RANGEOFINTEGER) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getInt(OCTETSTRING_RANGEOFINTEGER) failed", IPPError.IPP_ERR_GET_INT);
        }

        int lower = lowerValue.intValue();
        Integer upperValue = http.getInt();
        if (upperValue == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getInt(OCTETSTRING_RANGEOFINTEGER) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getInt(OCTETSTRING_RANGEOFINTEGER) failed", IPPError.IPP_ERR_GET_INT);
        }

        int upper = upperValue.intValue();
        IPPError.printDebugString("INTEGER RANGE " + name + " " + Integer.toString(lower) + ":" + Integer.toString(upper));
        value = new IPPValue(new IPPRange(lower, upper));
        if (attribute == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

        attribute.addAttributeValue(value);
        break;

      // Out-of-band tags use the same name handling, and the inner switch picks the shape of the
      // value from its length.
      case OUTOFBAND_UNSUPPORTED: 
      case OUTOFBAND_DEFAULT: 
      case OUTOFBAND_UNKNOWN: 
      case OUTOFBAND_NO_VALUE: 
        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(OUTOFBAND_??) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(OUTOFBAND_??) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        nameLength = length.shortValue();
        if (nameLength != 0)
        {
          name = http.getString(nameLength);
          if (name == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getString(OUTOFBAND_??) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getString(OUTOFBAND_??) failed", IPPError.IPP_ERR_GET_STRING);
          }

          if (group == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);

          attribute = group.createAttribute(tag, name);
        }

        length = http.getShort();
        if (length == null)
        {
          IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(OUTOFBAND_??) failed");
          throw new IPPException("IPPAttributeSet.readAttributes - getShort(OUTOFBAND_??) failed", IPPError.IPP_ERR_GET_SHORT);
        }

        // the value length decides how the out-of-band value is read
        short valueLength = length.shortValue();
        // Lengths 1, 2 and 4 read a byte, a short or an int. Length 0 gives an IPPValue built with
        // no argument. Any other length, 3 included, reads that many bytes as a string, so a
        // length of 6 reads a six-byte string.
        switch (valueLength)
        {
        case 1: 
          Byte outOfBandByte = http.getByte();
          if (outOfBandByte == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getByte(OUT_OF_BAND_??) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getByte(OUT_OF_BAND_??) failed", IPPError.IPP_ERR_GET_BYTE);
          }

          byte byteValue = outOfBandByte.byteValue();
          IPPError.printDebugString("OUTOFBAND " + name + ":" + outOfBandByte.toString());

          value = new IPPValue(byteValue);
          break;

        case 2: 
          Short outOfBandShort = http.getShort();
          if (outOfBandShort == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getShort(OUT_OF_BAND_??) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getShort(OUT_OF_BAND_??) failed", IPPError.IPP_ERR_GET_SHORT);
          }

          short shortValue = outOfBandShort.shortValue();
          IPPError.printDebugString("OUTOFBAND " + name + ":" + outOfBandShort.toString());

          value = new IPPValue(shortValue);
          break;

        case 4: 
          Integer outOfBandInt = http.getInt();
          if (outOfBandInt == null)
          {
            IPPError.printDebugString("IPPAttributeSet.readAttributes - getInt(OUT_OF_BAND_??) failed");
            throw new IPPException("IPPAttributeSet.readAttributes - getInt(OUT_OF_BAND_??) failed", IPPError.IPP_ERR_GET_INT);
          }

          int outOfBandIntValue = outOfBandInt.intValue();
          IPPError.printDebugString("OUTOFBAND " + name + ":" + outOfBandInt.toString());

          value = new IPPValue(outOfBandIntValue);
          break;

        // Case 3 shares the default branch, so a three-byte value is read as a string rather than
        // as a number.
        case 3: 
        default: 
          // A zero length consumes no bytes, and only this case uses the no-argument IPPValue.
          if (valueLength == 0) {
            IPPError.printDebugString("OUTOFBAND " + name + ":NO VALUE GIVEN");

            value = new IPPValue();
          }
          else {
            String str = http.getString(valueLength);
            if (str == null)
            {
              IPPError.printDebugString("IPPAttributeSet.readAttributes - getString(OUTOFBAND_??) failed");
              throw new IPPException("IPPAttributeSet.readAttributes - getString(OUTOFBAND_??) failed", IPPError.IPP_ERR_GET_STRING);
            }

            IPPError.printDebugString("OUTOFBAND " + name + ":" + str);

            value = new IPPValue(str);
          }
          break; }
        // The check sits after the inner switch so that all out-of-band shapes share one append;
        // every inner branch either assigns value or throws.
        if (attribute == null) throw new IPPException("Attribute Group not created", IPPError.IPP_ERR_INVALID_CODEPATH);
        attribute.addAttributeValue(value);
        break;

      // Any tag byte not listed above, whether a value type or a delimiter, stops parsing. The hex
      // in the message comes from the sign-extended byte, so 0x80 prints as ffffff80.
      default: 
        String message = "IPPAttributeSet.readAttributes (UNKNOWN DELIMITER 0x" + Integer.toHexString(tag) + ") failed";
        IPPError.printDebugString(message);
        throw new IPPException(message, IPPError.IPP_ERR_BAD_DELIMITER);
      }
    }
  }

  /**
   * The group is added to attrGroupPtr before it is returned, so it stays in the result list even
   * if parsing fails before any attribute joins it.
   */
  private IPPAttributeGroup createGroup(byte tag)
  {
    IPPAttributeGroup group = new IPPAttributeGroup(tag);
    this.attrGroupPtr.add(group);
    return group;
  }

  /**
   * Only writes a debug line naming the status; it neither throws nor returns a value, so the
   * range checks in readAttributes decide the outcome. Codes are printed in hex, so 1027 appears
   * as 0x403.
   */
  private void interpretIppStatus(short status)
  {
    String str;

    // Named codes are success 0 to 2, client errors 1024 to 1042 and server errors 1280 to 1289;
    // redirection codes and all other values fall to UNKNOWN.
    switch (status)
    {

    case 0: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - successful-ok";
      break;

    case 1: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - successful-ok-ignored-or-substituted-attributes";

      break;

    case 2: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - successful-ok-conflicting-attributes";

      break;

    case 1024: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-bad-request";

      break;

    case 1025: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-forbidden";

      break;

    case 1026: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-not-authenticated";

      break;

    case 1027: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-not-authorized";

      break;

    case 1028: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-not-possible";

      break;

    case 1029: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-timeout";

      break;

    case 1030: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-not-found";

      break;

    case 1031: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-gone";

      break;

    case 1032: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-request-entity-too-large";

      break;

    case 1033: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-request-value-too-long";

      break;

    case 1034: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-document-format-not-supported";

      break;

    case 1035: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-attributes-or-values-not-supported";

      break;

    case 1036: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-uri-scheme-not-supported";

      break;

    case 1037: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-charset-not-supported";

      break;

    case 1038: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-conflicting-attributes";

      break;

    case 1039: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-compression-not-supported";

      break;

    case 1040: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-compression-error";

      break;

    case 1041: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-document-format-error";

      break;

    case 1042: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - client-error-document-access-error";

      break;

    case 1280: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-internal-error";

      break;

    case 1281: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-operation-not-supported";

      break;

    case 1282: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-service-unavailable";

      break;

    case 1283: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-version-not-supported";

      break;

    case 1284: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-device-error";

      break;

    case 1285: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-temporary-error";

      break;

    case 1286: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-not-accepting-jobs";

      break;

    case 1287: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-busy";

      break;

    case 1288: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-job-canceled";

      break;

    case 1289: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - server-error-multiple-document-jobs-not-supported";

      break;

    default: 
      str = "IppStatus (0x" + Integer.toHexString(status) + ") - UNKNOWN";
    }
    // Every path through the switch assigns str, so exactly one line is logged per call.
    IPPError.printDebugString(str);
  }
}
