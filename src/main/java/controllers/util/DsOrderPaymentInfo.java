/*
 * Builds display rows for the payments inside an EDS order file, for open, historical and sent
 * orders. Each static loader resolves the workspace file, decrypts it, and then does one of two
 * things: if a PaymentHandler exists for the payment type, it splits the file into payments;
 * otherwise it parses the file as an HVT response into HVTOrderInfo entries. Each instance holds
 * either a payment handler or an HVT order, with the other left null. The getters fill the shared
 * detail fields lazily on first use through loadInfoIfNeeded. Verification-of-payee results come
 * from HVT comment descriptions and are matched to handler payments by a key of recipient IBAN
 * plus name.
 */
package controllers.util;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.orders.HVTOrderInfo;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.ebics.schema.types.AccountHolderRole;
import de.garvovio.ebics.schema.types.AttributedAccount;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.StatusCode;
import de.garvovio.iban.IbanUtil;

import io.ebean.Expr;
import io.ebean.ExpressionList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import org.xml.sax.SAXException;

public final class DsOrderPaymentInfo {
  private final PaymentHandler<?> payment;
  private final HVTOrderInfo hvtOrder;
  private final BankSettings bank;
  /**
   * Becomes true once loadInfoIfNeeded has run; the detail fields below stay null until then.
   */
  private boolean loadedInfo;
  private Account account;
  private String accountName;
  private String recipient;
  private String recipientAccount;
  /**
   * Verification-of-payee data for this payment, or null when none was found or matched.
   */
  private VOPInfo vopInfo;
  private BigDecimal amount;
  private String currency;
  private String purpose;
  private Date executionDate;

  public static List<DsOrderPaymentInfo> loadForOpenOrder(DsOpenOrder dsOrder) {
    // With neither file stored there is nothing to read, so an empty list is returned.
    if (dsOrder.getOrderData() == null && dsOrder.getPaymentData() == null) {
      return new ArrayList<>(0);
    }
    // use the order data if a payment handler can read it, otherwise fall back to the payment data
    WorkspaceFile dataFile;
    if (dsOrder.getOrderData() != null && PaymentHandler.isHandlerPresent(dsOrder.getPmtType())) {
      dataFile = dsOrder.getOrderData();
    } else {
      dataFile = dsOrder.getPaymentData();
    }
    // This is reached when order data exists but no handler supports its type, and no payment data
    // is stored either.
    if (dataFile == null) {
      BLLoggerPlay.error("Missing data file for open EDS order, null in database.");
      return new ArrayList<>(0);
    }
    File orderDataFile = WorkspaceFileSystem.getFile(dataFile);
    if (orderDataFile.exists() && orderDataFile.isFile()) {
      // The payment data is read a second time as an HVT response to build the VOP lookup map. The
      // map is only consulted when a handler parses the file.
      return loadFromFile(
          orderDataFile,
          dsOrder.getPmtType(),
          dsOrder.getBankUser().getBank(),
          loadFromHVTResponse(dsOrder));
    } else {
      BLLoggerPlay.error("Missing data file for open EDS order: " + orderDataFile.getAbsolutePath());
    }

    // A missing file is logged and yields an empty list rather than an exception.
    return new ArrayList<>();
  }

  public static List<DsOrderPaymentInfo> loadForHistoricalOrder(DsOrderDetails dsOrder) {
    if (dsOrder.getDataFile() == null) {
      return new ArrayList<>(0);
    }
    File orderDataFile = WorkspaceFileSystem.getFile(dsOrder.getDataFile());
    if (orderDataFile.exists() && orderDataFile.isFile()) {
      // Historical orders pass no VOP map, so results can only come from HVT comment descriptions.
      return loadFromFile(
          orderDataFile, dsOrder.getPmtType(), dsOrder.getBank(), null);
    } else {
      BLLoggerPlay.error("Missing data file for EDS order: " + orderDataFile.getAbsolutePath());
    }
    return new ArrayList<>();
  }

  public static List<DsOrderPaymentInfo> loadForSendOrder(Send send) {
    if (send.getFile() == null) {
      return new ArrayList<>(0);
    }
    File orderDataFile = WorkspaceFileSystem.getFile(send.getFile());
    if (orderDataFile.exists() && orderDataFile.isFile()) {
      // Sent orders likewise get no VOP map.
      return loadFromFile(orderDataFile, send.getPmtType(), send.getBank(), null);
    } else {
      BLLoggerPlay.error("Missing data file for sent order: " + orderDataFile.getAbsolutePath());
    }
    return new ArrayList<>();
  }

  /**
   * Uses the last account with the Recipient role, and for each such account the second account
   * number overrides the first. The method returns null unless both a name and an IBAN were found,
   * so an order without a recipient has no VOP info.
   */
  private static VOPInfo getVOPInfo(HVTOrderInfo order) {
    // read account info //
    List<AttributedAccount> accountInfos = order.getAccountInfos();
    String name = null;
    String iban = null;
    for (AttributedAccount account : accountInfos) {
      if (account.getAccountHolder() != null
          && account.getAccountHolder().getRole().equals(AccountHolderRole.Recipient)) {
        name = account.getAccountHolder().getValue();
        if (account.getAccountNumber() != null) {
          iban = account.getAccountNumber().getValue();
        }
        if (account.getAccountNumber2() != null) {
          iban = account.getAccountNumber2().getValue();
        }
      }
    }
    if (name != null && iban != null) {
      VOPInfo info = new VOPInfo();
      info.name = name;
      info.iban = iban;
      // read VOP info //
      List<HVTOrderInfo.MyDescription> list = order.getDescriptions();
      for (HVTOrderInfo.MyDescription description : list) {
        // Each Comment description is tried as a VopResultCodes constant name; a later comment
        // overwrites an earlier result or text.
        if (description.getType().equals(HVTOrderInfo.DescriptionType.Comment)) {
          try {
            info.result =
                de.garvovio.format.sepa.StatusCode.VopResultCodes.valueOf(
                    description.getValue());
          } catch (IllegalArgumentException e) {
            // just a text message
            info.comment = description.getValue();
          }
        }
      }
      return info;
    }
    return null;
  }

  /**
   * Parse failures are only logged, and the loop below still runs over whatever the HVT data
   * holds.
   */
  public static Map<String, VOPInfo> loadFromHVTResponse(DsOpenOrder openOrder) {
    if (openOrder.getPaymentData() == null) {
      // no need for lookup
      return Collections.emptyMap();
    }

    Map<String, VOPInfo> responseMap = new HashMap<>();
    File file = WorkspaceFileSystem.getFile(openOrder.getPaymentData());
    HVTResponseOrderData hvt = new HVTResponseOrderData(null, null, null);
    try (InputStream orderDataInputStream = EncryptData.getInstance().openInputStream(file)) {
      EbicsHandler handler = new EbicsHandler(new EbicsRootParser(null, hvt));
      handler.setValidate(false);
      handler.parse(orderDataInputStream, (String) null);
    } catch (Exception e) {
      BLLoggerPlay.error("Can not parse HVT response: ", e);
    }
    for (HVTOrderInfo order : hvt.getOrderInfos()) {
      VOPInfo info = getVOPInfo(order);
      if (info != null) {
        // add to map
        responseMap.put(info.iban + info.name, info);
      }
    }
    return responseMap;
  }

  /**
   * Decrypts and parses the file into one entry per payment or per HVT order info. The stream is
   * opened once and closed in the finally block on every path.
   */
  private static List<DsOrderPaymentInfo> loadFromFile(
      File file,
      PaymentTransferType.PmtType pmtType,
      BankSettings bank,
      Map<String, VOPInfo> vopInfoMap) {
    List<DsOrderPaymentInfo> result = new ArrayList<>();
    InputStream orderDataInputStream = null;
    try {
      orderDataInputStream = EncryptData.getInstance().openInputStream(file);
      // With a handler, each payment in the file becomes one entry. Without one, the file is
      // parsed as an HVT response and each order info becomes one entry.
      if (PaymentHandler.isHandlerPresent(pmtType)) {

        for (PaymentHandler<?> payment :
            PaymentHandler.getHandlers(orderDataInputStream, pmtType, bank.getCountryCode())) {

          VOPInfo info = null;
          if (vopInfoMap != null) {
            // The key must be spelled exactly like the iban+name concatenation in
            // loadFromHVTResponse; any difference in formatting yields no match and a null VOP
            // info.
            info = vopInfoMap.get(payment.getRecipientAccountNumber() + payment.getRecipient());
          }

          result.add(new DsOrderPaymentInfo(payment, bank, info));
        }
      } else {
        HVTResponseOrderData hvt = new HVTResponseOrderData(null, null, null);
        EbicsHandler handler = new EbicsHandler(new EbicsRootParser(null, hvt));
        handler.setValidate(false);
        handler.parse(orderDataInputStream, (String) null);
        for (HVTOrderInfo order : hvt.getOrderInfos()) {
          result.add(new DsOrderPaymentInfo(order, bank));
        }
      }
    } catch (PaymentException
        | IOException
        | GeneralSecurityException
        | SAXException e) {
      BLLoggerPlay.error(
          "Failed to load payment information from DS order file " + file.getAbsolutePath() + "!",
          e);
      // Any failure discards the entries already collected and returns an empty list. The finally
      // block still closes the stream.
      return new ArrayList<>(0);
    } finally {
      if (orderDataInputStream != null) {
        try {
          orderDataInputStream.close();
        } catch (IOException e) {
          BLLoggerPlay.error(
              "Failed to close input stream on DS order file " + file.getAbsolutePath() + "!", e);
        }
      }
    }
    return result;
  }

  /**
   * Tries to find an account matching the given account number, bank code and currency.
   *
   * @param bank The bank to look for the account.
   * @param accountNumber The account number to search for.
   * @param bankCode The bank code to search for, may be <code>null</code>.
   * @param currency The currency to look for, may be <code>null</code>.
   * @return An account object or <code>null</code> if no matching account object could be found
   *     or the account number is <code>null</code>.
   */
  public static Account findUnknownAccount(
      BankSettings bank, String accountNumber, String bankCode, String currency) {
    // A null account number can never match, so the database is not queried.
    if (accountNumber == null) {
      return null;
    }
    ExpressionList<Account> expression = DB.find(Account.class).where().eq("bank", bank);
    if (bankCode != null) {
      // With a bank code, an account matches in either of two cases. The first is an IBAN match
      // where the BIC equals the code or is unset. The second is a German or national account
      // number paired with its matching bank code.
      expression.add(
          Expr.or(
              Expr.and(
                  Expr.eq("iban", accountNumber),
                  Expr.or(Expr.eq("bic", bankCode), Expr.isNull("bic"))),
              Expr.or(
                  Expr.and(
                      Expr.eq("germanAccountNumber", accountNumber),
                      Expr.eq("germanBankCode", bankCode)),
                  Expr.and(
                      Expr.eq("nationalAccountNumber", accountNumber),
                      Expr.eq("nationalBankCode", bankCode)))));
    } else {
      // Without a bank code, an account matches on its IBAN or on a non-null national account
      // number that has no national bank code.
      expression.add(
          Expr.or(
              Expr.eq("iban", accountNumber),
              Expr.and(
                  Expr.and(
                      Expr.eq("nationalAccountNumber", accountNumber),
                      Expr.isNotNull("nationalAccountNumber")),
                  Expr.isNull("nationalBankCode"))));
    }
    if (currency != null) {
      // Accounts without a currency match any requested currency.
      expression.add(Expr.or(Expr.isNull("currency"), Expr.eq("currency", currency)));
    }

    // Limiting the query to one row returns a single account even when several match, in no
    // defined order.
    return expression.setMaxRows(1).findOne();
  }

  private boolean isSalaryPayment = false;

  private DsOrderPaymentInfo(PaymentHandler<?> payment, BankSettings bank, VOPInfo vopInfo) {
    this.payment = payment;
    this.bank = bank;
    this.hvtOrder = null;
    this.vopInfo = vopInfo;
  }

  private DsOrderPaymentInfo(HVTOrderInfo order, BankSettings bank) {
    this.payment = null;
    this.bank = bank;
    this.hvtOrder = order;
    // HVT orders carry their own VOP info in their comment descriptions, so no lookup map is
    // needed.
    this.vopInfo = getVOPInfo(order);
  }

  public PaymentHandler<?> getPayment() {
    return payment;
  }

  public HVTOrderInfo getHvtOrder() {
    return hvtOrder;
  }

  /**
   * Tries to match the account number (and the optional bank code) against the list of known
   * accounts at the given bank.
   *
   * @return The identified account or <code>null</code>.
   */
  public Account getAccount() {
    // Each detail getter triggers the lazy load, so the first call on any of them may query the
    // database through findUnknownAccount.
    loadInfoIfNeeded();
    return account;
  }

  public String getAccountName() {
    loadInfoIfNeeded();
    return accountName;
  }

  public String getRecipient() {
    loadInfoIfNeeded();
    return recipient;
  }

  public String getRecipientAccount() {
    loadInfoIfNeeded();
    return recipientAccount;
  }

  public BigDecimal getAmount() {
    loadInfoIfNeeded();
    return amount;
  }

  public String getCurrency() {
    loadInfoIfNeeded();
    return currency;
  }

  public String getPurpose() {
    loadInfoIfNeeded();
    return purpose;
  }

  public Date getExecutionDate() {
    loadInfoIfNeeded();
    return executionDate;
  }

  public boolean isSalaryPayment() {
    loadInfoIfNeeded();
    return isSalaryPayment;
  }

  public StatusCode.VopResultCodes getResult() {
    // The VOP getters read vopInfo directly and do not trigger the lazy load.
    if (vopInfo != null) {
      return vopInfo.result;
    }
    return null;
  }

  public String getTooltip() {
    if (vopInfo != null) {
      return vopInfo.comment;
    }
    return null;
  }

  /**
   * Fills the detail fields once, either from the payment handler or from the HVT order. It runs
   * at most once per instance because loadedInfo is set at the end.
   */
  private void loadInfoIfNeeded() {
    if (loadedInfo) {
      return;
    }
    if (payment != null) {
      // PM type order file //
      this.account = payment.getOriginatorAccount(bank);
      // The representation depends on the originator account resolved just above, so the order of
      // these two lines matters.
      this.accountName = payment.getAccountRepresentation(account);
      this.recipient = payment.getRecipient();
      this.amount = payment.getAmount();
      this.currency = payment.getCurrencyCode();
      this.purpose = payment.getPurpose();
      this.executionDate = payment.getExecutionDate();
      this.isSalaryPayment = payment.isSalaryPayment();
      if (payment.getPayment() != null) {
        Object p = payment.getPayment();
        // The recipient account is only set for SEPA payment data, where the IBAN is formatted for
        // display; other payment types leave it null.
        if (p instanceof SEPAPaymentData) {
          this.recipientAccount = ((SEPAPaymentData) p).getRecipientIban();
          this.recipientAccount = IbanUtil.formatIBAN(this.recipientAccount);
        }
      }
    } else if (hvtOrder != null) {
      // HVT order file //
      for (AttributedAccount acc : hvtOrder.getAccountInfos()) {
        if (acc.getAccountHolder() != null) {
          // If several Originator entries carry account numbers, the last one processed wins.
          if (acc.getAccountHolder().getRole() == AccountHolderRole.Originator) {

            String accountNumber1 =
                acc.getAccountNumber() != null ? acc.getAccountNumber().getValue() : null;
            String accountNumber2 =
                acc.getAccountNumber2() != null ? acc.getAccountNumber2().getValue() : null;
            if (accountNumber1 == null && accountNumber2 == null) {
              // just skip empty account infos
              continue;
            }
            String bankCode1 = acc.getBankCode() != null ? acc.getBankCode().getValue() : null;
            String bankCode2 = acc.getBankCode2() != null ? acc.getBankCode2().getValue() : null;
            String accountCurrency =
                acc.getCurrency() != null ? acc.getCurrency().getCurrencyCode() : null;

            // The first number and code pair is tried first, and the second pair only when nothing
            // matches.
            Account accountVO = findUnknownAccount(bank, accountNumber1, bankCode1, accountCurrency);
            if (accountVO == null) {
              accountVO = findUnknownAccount(bank, accountNumber2, bankCode2, accountCurrency);
            }
            if (accountVO != null) {
              this.account = accountVO;
              this.accountName = Account.getDefaultDisplayName(accountVO);
            } else {
              this.account = null;
              String accountInfo;
              // The fallback text is bank code, slash, account number, e.g. code "12345678" and
              // number "987" give "12345678/987". Without any code only the number is shown.
              if (bankCode1 != null) {
                accountInfo = bankCode1 + "/";
              } else if (bankCode2 != null) {
                accountInfo = bankCode2 + "/";
              } else {
                accountInfo = "";
              }
              if (accountNumber1 != null) {
                accountInfo += accountNumber1;
              } else {
                accountInfo += accountNumber2;
              }
              this.accountName = accountInfo;
            }

          } else if (acc.getAccountHolder().getRole() == AccountHolderRole.Recipient) {
            this.recipient = acc.getAccountHolder().getValue();
            // The first account number is preferred here, unlike getVOPInfo, which prefers the
            // second.
            this.recipientAccount =
                acc.getAccountNumber() != null
                    ? acc.getAccountNumber().getValue()
                    : acc.getAccountNumber2() != null ? acc.getAccountNumber2().getValue() : null;
          }
        }
      }
      if (hvtOrder.getAmount() != null) {
        this.amount = hvtOrder.getAmount().getValue();
        if (hvtOrder.getAmount().getCurrency() != null) {
          this.currency = hvtOrder.getAmount().getCurrency().getCurrencyCode();
        } else {
          // An amount without a currency code is shown as EUR.
          this.currency = "EUR";
        }
      }
      for (HVTOrderInfo.MyDescription description : hvtOrder.getDescriptions()) {
        if (description.getType() == HVTOrderInfo.DescriptionType.Purpose) {
          this.purpose = description.getValue();
          // Only the first Purpose description is used.
          break;
        }
      }
      if (hvtOrder.getExecutionDate() != null) {
        this.executionDate = hvtOrder.getExecutionDate().getDate();
      }
    }
    // This is set even when neither a payment nor an HVT order is present, leaving all details
    // null.
    loadedInfo = true;
  }

  // inner class //
  public static class VOPInfo {
    String name;
    String iban;
    StatusCode.VopResultCodes result;
    String comment;

    public String getComment() {
      return comment;
    }

    public String getIban() {
      return iban;
    }

    public String getName() {
      return name;
    }

    public StatusCode.VopResultCodes getResult() {
      return result;
    }
  }
}
