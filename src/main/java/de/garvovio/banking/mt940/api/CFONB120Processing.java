/*
 * Imports a CFONB120 bank statement file by acting as the listener of a CFONB120Parser: process
 * hands the stream to the parser, which calls the block handlers in file order. Block01 opens the
 * temporary writer and a new statement. Each Block04 starts a booking and stores the previous one,
 * and Block05 lines are attached to the current booking. Block07 closes the writer, stores the
 * last booking, resolves the account and creates or updates the statement record. The fields
 * foundHeaderBlock, out, statement and booking carry this state between callbacks, so a Block04,
 * 05 or 07 before any Block01 raises an IOException.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.BookingStatistics;
import de.garvovio.format.cfonb120.CFONB120Block01;
import de.garvovio.format.cfonb120.CFONB120Block04;
import de.garvovio.format.cfonb120.CFONB120Block05;
import de.garvovio.format.cfonb120.CFONB120Block07;
import de.garvovio.format.cfonb120.CFONB120Block08;
import de.garvovio.format.cfonb120.CFONB120Block09;
import de.garvovio.format.cfonb120.CFONB120Booking;
import de.garvovio.format.cfonb120.CFONB120Listener;
import de.garvovio.format.cfonb120.CFONB120Parser;
import de.garvovio.format.cfonb120.CFONB120Statement;
import de.garvovio.util.BLLogger;
import de.garvovio.util.StringUtils;
import de.garvovio.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

public class CFONB120Processing extends CMProcessingDb implements CFONB120Listener {

   /**
    * Passed to the base constructor as the directory name for this format.
    */
   protected static final String DIR_NAME = "cfonb120";
   /**
    * Set by Block01 and reset by Block07, so the handlers in between can check that a statement is
    * open.
    */
   private boolean foundHeaderBlock = false;
   private OutputStreamWriter out;
   /**
    * Running balance advanced by setBookingData; processBookings resets it to the statement's
    * opening balance, or zero, before each run.
    */
   private BigDecimal currentBalance;
   private CFONB120Statement statement;
   /**
    * Booking being filled; it is added to the statement only when the next Block04 or the Block07
    * arrives, so the Block05 lines that follow it still reach it.
    */
   private CFONB120Booking booking;

   public CFONB120Processing(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
      super(bank, reporter, DIR_NAME, logger, encrypt, preferences);
   }

   @Override
   protected Account findOrCreateAccount() {
      // the account is resolved from the trailer block in handleBlock07
      return null;
   }

   @Override
   public void process(InputStream in) throws Exception {
      new CFONB120Parser(this).parse(in);
   }

   @Override
   public void handleBlock01(CFONB120Block01 block) throws IOException {
      this.foundHeaderBlock = true;
      // Every block's raw content is written to the base class's temporary stream, starting with
      // this header.
      out = new OutputStreamWriter(this.getTempOutputStream());
      out.write(block.getContent());
      statement = new CFONB120Statement(block);
      // Drops any booking left from a previous statement in the same file, so it is not added to
      // the new one.
      booking = null;
   }

   @Override
   public void handleBlock04(CFONB120Block04 block) throws IOException {
      if (!foundHeaderBlock) {
         throw new IOException("Block04 appeared without Block01");
      }
      out.write(block.getContent());
      // A new Block04 means the previous booking is complete, so it is stored here; on the first
      // Block04 booking is still null.
      if (booking != null) {
         statement.getBookings().add(booking);
      }
      booking = new CFONB120Booking(block);
   }

   @Override
   public void handleBlock05(CFONB120Block05 block) throws IOException {
      if (!foundHeaderBlock) {
         throw new IOException("Block05 appeared without Block01");
      }
      out.write(block.getContent());
      // A Block05 before any Block04 of the statement has no booking to join and is only copied to
      // the output.
      if (booking != null) {
         booking.addBlock(block);
      }
   }

   @Override
   public void handleBlock07(CFONB120Block07 block) throws IOException {
      if (!foundHeaderBlock) {
         throw new IOException("Block07 appeared without Block01");
      }
      out.write(block.getContent());
      // Block07 ends the statement, so the writer is closed here; resetting foundHeaderBlock makes
      // any following block other than Block01 fail.
      out.flush();
      SystemUtils.close(out);
      foundHeaderBlock = false;
      if (booking != null) {
         statement.getBookings().add(booking);
      }
      statement.setTrailer(block);
      this.latestAccount = findOrCreateFrenchAccount(bank, block.getBankCode(), block.getBranchCode(), block.getAccountNumber(), block.getCurrencyCode());
      // Accounts flagged to ignore account information stop here after the lookup, unless the
      // reporter is in import mode.
      if (latestAccount.getIgnoreAccountInformation() && !reporter.isImportMode()) {
         return;
      }
      String accountIdentifier = block.getAccountIdentifier();
      // existingFile is a base-class field; when it is null, the account directory is named from
      // bank code, branch code, account number and currency joined by underscores.
      if (existingFile==null) {
         String accountDirName = block.getBankCode()+"_"+block.getBranchCode()+"_"+block.getAccountNumber()+"_"+block.getCurrencyCode();
         createAccountDir(accountDirName);
      }
      // The id comes from the trailer date with the suffix _CFONB120; its first six characters
      // name the target file.
      String uniqueId = CMProcessingDb.getUniqueStatementId(block.getDate(), null, "_CFONB120");
      CmStatement c = CmStatement.findByAccountAndUniqueId(latestAccount, uniqueId);
      // A statement is created when none with this id exists for the account; an existing one is
      // updated only when the new content's MD5 hash differs from the stored hash.
      if (c==null) {
         if (existingFile==null) {
            createAccountDir(block.getAccountIdentifier());
            createTargetFile(this.accountDir, uniqueId.substring(0,6));
         }
         statement.parseContent();
         c = createStatement(uniqueId, statement);
      } else {
         if (hasDifferentContent(getMD5Hash(), c.getMd5Hash())) {
            if (existingFile==null) {
               createAccountDir(block.getAccountIdentifier());
               createTargetFile(this.accountDir, uniqueId.substring(0,6));
            }
            updateStatement(c, statement);
         }
      }
   }

   /**
    * Blocks 08 and 09 are accepted and ignored.
    */
   @Override
   public void handleBlock08(CFONB120Block08 block) {
   }

   @Override
   public void handleBlock09(CFONB120Block09 block) {
   }

   /**
    * Saves the new statement first, then writes its bookings and passes it to the reporter.
    */
   private CmStatement createStatement(String uniqueId, CFONB120Statement statement) {
      statement.parseContent();
      CmStatement s = CMProcessingDb.createStatement(uniqueId, CmStatement.Type.CFONB120, latestAccount);
      setStatementData(s, statement);
      DB.save(s);
      processBookings(s, statement);
      reporter.newStatement(s, null);
      return s;
   }

   private void updateStatement(CmStatement s, CFONB120Statement statement) {
      statement.parseContent();
      setStatementData(s, statement);
      DB.update(s);
      processBookings(s, statement);
      reporter.newStatement(s, null);
   }

   /**
    * Reads from the statement field, not the parameter; both callers pass that same object. The
    * creation timestamp is taken from the closing date.
    */
   private void setStatementData(CmStatement s, CFONB120Statement statement) {
      this.setFile(s);
      s.setOpeningBalance(this.statement.getOpeningBalance());
      s.setOpeningDate(new Date(this.statement.getOpeningDate().getTime()));
      s.setClosingBalance(this.statement.getBalance());
      s.setClosingDate(new Date(this.statement.getDate().getTime()));
      s.setCreationDate(new Timestamp(s.getClosingDate().getTime()));
      s.setCurrency(this.statement.getCurrency());
   }

   /**
    * Positions run from 0 in the order of statement.getBookings(), so a re-import rewrites the
    * same rows; the final count is passed to deleteHigherPositionedBookings.
    */
   private void processBookings(CmStatement s, CFONB120Statement statement) {
      int pos = 0;
      currentBalance = s.getOpeningBalance();
      if (currentBalance == null) {
         currentBalance = BigDecimal.ZERO;
      }
      BookingStatistics statistics = new BookingStatistics();
      for (CFONB120Booking booking : statement.getBookings()) {
         CmBooking b = findOrCreateBooking(s, pos++, booking);
         statistics.addBooking(b.getAmount());
      }
      deleteHigherPositionedBookings(s, null, pos);
      storeStatistics(s, null, statistics);
   }

   /**
    * Reuses the booking stored at this position of the statement, if any; a null id then marks a
    * new row to save rather than one to update.
    */
   private CmBooking findOrCreateBooking(CmStatement s, int pos, CFONB120Booking booking) {
      CmBooking b = CMProcessingDb.findBooking(s, null, pos);
      if (b == null) {
         b = new CmBooking();
         b.setPos(pos);
      }
      setBookingData(b, s, booking);
      if (b.getId() == null) {
         DB.save(b);
      } else {
         DB.update(b);
      }
      return b;
   }

   private void setBookingData(CmBooking b, CmStatement s, CFONB120Booking booking) {
      b.setAccount(latestAccount);
      b.setAmount(booking.getAmount());
      b.setCurrency(s.getCurrency());
      // Each booking's balance is the running sum: opening balance 100.00 with amounts -20.00 and
      // 5.00 gives balances 80.00 and 85.00.
      if (currentBalance != null) {
         currentBalance = currentBalance.add(b.getAmount());
         b.setBalance(currentBalance);
      }
      if (booking.getValueDate()!=null) {
         b.setValueDate(new Date(booking.getValueDate().getTime()));
      }
      // Bookings without a booking date get the statement's closing date.
      if (booking.getBookingDate() != null) {
         b.setBookingDate(new Date(booking.getBookingDate().getTime()));
      } else {
         b.setBookingDate(s.getClosingDate());
      }
      List<String> purposeLines = booking.getPurposeLines();
      // The first purpose line, shortened to 140 characters, is the overview; all lines joined by
      // newlines and shortened to 400 form the full purpose.
      if (purposeLines != null && purposeLines.size() > 0) {
         String[] purposeArray = purposeLines.toArray(new String[0]);
         b.setPurposeOverview(StringUtils.shorten(purposeArray[0], 140));
         b.setPurpose(StringUtils.shorten(StringUtils.getStringFromStringArray(purposeArray, "\n"), 400));
      }
      b.setTransactionCode(booking.getTransactionCode());
      b.setInterbankTransactionCode(booking.getInterbankTransactionCode());
      b.setRejectionCauseCode(booking.getRejectionCauseCode());
      String entryNumber = booking.getEntryNumber();
      // An all-zero entry number is stored as null.
      if ("0000000".equals(entryNumber)) {
         entryNumber = null;
      }
      b.setEntryNumber(entryNumber);
      b.setExemption(convertToBoolean(booking.getExemption()));
      b.setUnavailabiltyRating(convertToBoolean(booking.getUnavailabiltyRating()));
      b.setCollective(false);
      b.setStatement(s);
   }

   /**
    * Maps "1" to true and "0" to false; any other value, including null, yields null.
    */
   private Boolean convertToBoolean(String s) {
      if ("1".equals(s)) {
         return Boolean.TRUE;
      }
      if ("0".equals(s)) {
         return Boolean.FALSE;
      }
      return null;
   }

}
