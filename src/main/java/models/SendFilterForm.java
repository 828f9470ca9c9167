/*
 * Converts between a stored SendFilter and the flat fields of the send and DS overview filter
 * form. The second constructor copies a filter into the fields, turning enums into ordinals or
 * names and dropping bank or account references that no longer resolve for the user. validate does
 * the reverse: it writes parsed values back into the same SendFilter and adds form errors for bad
 * input. Both take the ds flag, which decides whether state maps to the DS order state or to the
 * send state. getAccountsSeq builds per-bank account option lists for the form.
 */
package models;

import controllers.branding.Branding;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import models.payments.PaymentUtils;

import play.data.Form;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Model and validation for the send page filter form.
 * 
 *
 */
public final class SendFilterForm {

  /**
   * Bank and account hold IDs. A null or negative value means no selection and clears the filter's
   * reference in validate.
   */
  public Integer bank;
  public Integer account;
  /**
   * The comparator fields carry enum ordinals or comparator indexes. validate falls back to 0 for
   * a null type, order-number or sender comparator, and treats a null or negative date comparator
   * as no date filter.
   */
  public Integer orderTypeComparator;
  public String orderType;
  public Integer orderNumberComparator;
  public String orderNumber;
  public String state;
  public Integer dateComparator;
  public Date dateFrom;
  public Date dateTo;
  public Integer amountComparator;
  public Boolean isSigned;
  public String sender;
  public Integer senderComparator;
  public BigDecimal amountFrom;
  public BigDecimal amountTo;
  public String filterPmtType;
  /**
   * Package-private. It is set by validate only when filterPmtType parses.
   */
  PaymentTransferType.PmtType pmtType;
  public Integer filterPmtTypeComparator;


  /**
   * Returns one option list per ID in bankIds, each starting with ("-1", "") as the empty choice.
   * Accounts are sorted by bank display name, then by account name. Each one is added to the list
   * of bankIds.get(0) and to the list keyed by its own bank ID. Example: with bankIds
   * ["0","5","7"], an account at bank 5 appears under "0" and "5", and "7" keeps only the empty
   * choice. bankIds must therefore be non-empty and contain every account's bank ID, otherwise get
   * returns null.
   */
  public static Map<String, Seq<Tuple2<String, String>>> getAccountsSeq(String username, List<String> bankIds) {
    List<Account> accounts = PaymentUtils.getAccounts(username, null, null, true);

    accounts.sort((a1, a2) -> {
      int b = a1.getBank().getDisplayName().compareTo(a2.getBank().getDisplayName());
      if (b != 0) {
        return b;
      }
      return a1.getName().compareTo(a2.getName());
    });
    Map<String, List<Tuple2<String, String>>> result = new HashMap<>();
    for (String id : bankIds) {
      List<Tuple2<String, String>> list = new ArrayList<>();
      list.add(Scala.Tuple("-1", ""));
      result.put(id, list);
    }
    List<Tuple2<String, String>> list = result.get(bankIds.get(0));
    for (Account account : accounts) {
      String accountDisplayName = Account.getDefaultDisplayName(account);
      // add suffix
      accountDisplayName += Branding.getBranding().getAccountSuffix(account);

      // add ZWNJ characters to the display name
      Tuple2<String, String> tuple = Scala.Tuple(String.valueOf(account.getId()), Utils.addZWNJ(accountDisplayName));
      list.add(tuple);
      result.get(String.valueOf(account.getBank().getBankId())).add(tuple);
    }
    // Each list becomes a Scala Seq. The map is a HashMap, so its key order need not follow
    // bankIds.
    return result.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Scala.toSeq(e.getValue())));
  }
  
  public SendFilterForm() {
    
  }
  
  /**
   * Bank and account are re-read for the filter's user, so a reference that is no longer found
   * leaves the field null. The account is kept only when no bank is set or when it belongs to the
   * filter's bank.
   */
  public SendFilterForm(SendFilter sendFilter, boolean ds) {
    User user = sendFilter.getUser();

    if (sendFilter.getBank() != null) {
      BankSettings b = BankSettings.getByIdAndUser(sendFilter.getBank().getBankId(), user);
      if (b != null) {
        this.bank = b.getBankId();
      }
    }

    if (sendFilter.getAccount() != null) {
      Account a = Account.findAccountByIdAndUser(sendFilter.getAccount().getId(), user, true);
      if (a != null && (sendFilter.getBank() == null || a.getBank().equals(sendFilter.getBank()))) {
        this.account = a.getId();
      }
    }

    if (sendFilter.getPmtTypeComparator() != null) {
      this.filterPmtTypeComparator = sendFilter.getPmtTypeComparator().ordinal();
    }
    if (sendFilter.getPmtType() != null) {
      this.filterPmtType = sendFilter.getPmtType().name();
    }
    
    if (sendFilter.getOrderTypeComparator() != null) {
      this.orderTypeComparator = sendFilter.getOrderTypeComparator().ordinal();
    }
    this.orderType = sendFilter.getOrderType();

    if (sendFilter.getOrderNumberComparator() != null) {
      this.orderNumberComparator = sendFilter.getOrderNumberComparator().ordinal();
    }
    this.orderNumber = sendFilter.getOrderNumber();

    // ds selects which stored state is shown; the other one is ignored.
    if (ds) {
      if (sendFilter.getDsState() != null) {
        this.state = sendFilter.getDsState().name();
      }
    } else {
      if (sendFilter.getSendState() != null) {
        this.state = sendFilter.getSendState().name();
      }
    }

    // A negative comparator index means unset and becomes null. For amounts it also clears both
    // bounds, so no stale range is shown.
    this.dateComparator = sendFilter.getDateComparatorIndex();
    if (dateComparator < 0) {
      dateComparator = null;
    }
    this.dateFrom = sendFilter.getFromDate();
    this.dateTo = sendFilter.getToDate();

    this.amountComparator = sendFilter.getAmountComparatorIndex();
    if (amountComparator < 0) {
      amountComparator = null;
      amountFrom = null;
      amountTo = null;
    } else {
      this.amountFrom = sendFilter.getFromAmount();
      this.amountTo = sendFilter.getToAmount();
    }
    
    this.isSigned = sendFilter.getDsOverviewSigned();
    this.sender = sendFilter.getSender();
    if (sendFilter.getSenderComparator() != null) {
      this.senderComparator = sendFilter.getSenderComparator().ordinal();
    }
  }

  
  /**
   * Validate the form and update the filter object.
   * @param form the form to validate
   * @param sendFilter filter to update
   * @param ds <code>true</code> if the DS overview is selected, <code>false</code> if the send overview is selected.
   * @return the validated form
   */
  public Form<SendFilterForm> validate(Form<SendFilterForm> form, SendFilter sendFilter, boolean ds) {
    // An error does not stop the method, and every field is still processed. A bank, account,
    // payment type or state that fails keeps the filter's earlier setting for that field.
    User user = sendFilter.getUser();

    if (bank != null && bank >= 0) {
      BankSettings b = BankSettings.getByIdAndUser(bank, user);
      if (b != null) {
        sendFilter.setBank(b);
      } else {
        form = form.withError("bank", "error.invalid");
      }
    } else {
      sendFilter.setBank(null);
    }

    // The bank check uses the filter's bank as it stands after the step above. With no bank set,
    // any account the user can reach is accepted; otherwise an account from another bank is
    // rejected.
    if (account != null && account >= 0) {
      Account a = Account.findAccountByIdAndUser(account, user, true);
      if (a != null) {
        if (sendFilter.getBank() != null && !a.getBank().equals(sendFilter.getBank())) {
          form = form.withError("account", "sendfilterform.error.accountbankmatch");
        } else {
          sendFilter.setAccount(a);
        }
      } else {
        form = form.withError("account", "error.invalid");
      }
    } else {
      sendFilter.setAccount(null);
    }

    // A null comparator is stored as index 0.
    if (filterPmtTypeComparator != null) {
      sendFilter.setPmtTypeComparator(filterPmtTypeComparator);
    } else {
      sendFilter.setPmtTypeComparator(0);
    }
    if (filterPmtType == null || filterPmtType.isEmpty()) {
      sendFilter.setPmtType(null);
    } else {
      // An unknown name is turned into a form error.
      try {
        pmtType = PaymentTransferType.PmtType.valueOf(filterPmtType);
        sendFilter.setPmtType(pmtType);
      } catch (IllegalArgumentException e) {
        form = form.withError("filterPmtType", "error.invalid");
      }
    }
    
    if (orderTypeComparator != null) {
      sendFilter.setOrderTypeComparator(orderTypeComparator);
    } else {
      sendFilter.setOrderTypeComparator(0);
    }
    sendFilter.setOrderType(orderType);

    if (orderNumberComparator != null) {
      sendFilter.setOrderNumberComparator(orderNumberComparator);
    } else {
      sendFilter.setOrderNumberComparator(0);
    }
    sendFilter.setOrderNumber(orderNumber);

    // ds chooses between the two state enums, so a name valid for only one of them is an error in
    // the other mode. A null or empty state clears only the state of the chosen overview.
    if (state != null && !state.isEmpty()) {
      try {
        if (ds) {
          DsOrderDetails.State stateVal = DsOrderDetails.State.valueOf(state);
          sendFilter.setDsState(stateVal);
        } else {
          SendFilter.State stateVal = SendFilter.State.valueOf(state);
          sendFilter.setSendState(stateVal);
        }
      } catch (IllegalArgumentException e) {
        form = form.withError("state", "error.invalid");
      }
    } else if (ds) {
      sendFilter.setDsState(null);
    } else {
      sendFilter.setSendState(null);
    }

    // A disabled date filter also clears the form's own dates, so the returned form shows no stale
    // range.
    if (dateComparator == null || dateComparator < 0) {
      sendFilter.setDateComparator(null);
      sendFilter.setFromDate(null);
      sendFilter.setToDate(null);
      dateFrom = null;
      dateTo = null;
    } else {
      sendFilter.setDateComparatorIndex(dateComparator);
      // BETWEEN with only one bound is narrowed. With only dateFrom it becomes GREATER from
      // dateFrom. With only dateTo it becomes LESS, and dateTo is stored in fromDate, so a
      // single-bound comparison keeps its bound in fromDate in every case.
      if (sendFilter.getDateComparator() == FilterComparator.Date.BETWEEN) {
        if (dateFrom == null && dateTo == null) {
          sendFilter.setFromDate(null);
          sendFilter.setToDate(null);
          sendFilter.setDateComparator(null);
        } else {
          if (dateFrom == null) {
            sendFilter.setFromDate(null);
          } else {
            sendFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
          }
          if (dateTo == null) {
            sendFilter.setDateComparator(FilterComparator.Date.GREATER);
            sendFilter.setToDate(null);
          } else {
            if (dateFrom == null) {
              sendFilter.setDateComparator(FilterComparator.Date.LESS);
              sendFilter.setFromDate(new java.sql.Date(dateTo.getTime()));
            } else {
              sendFilter.setToDate(new java.sql.Date(dateTo.getTime()));
            }
          }
        }
      } else {
        // Any comparator other than BETWEEN requires dateFrom, and toDate is always cleared.
        if (dateFrom == null) {
          form = form.withError("dateFrom", "error.invalid");
          sendFilter.setFromDate(null);
        } else {
          sendFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
        }
        sendFilter.setToDate(null);
      }
    }

    // Amount filtering is off when the comparator is null or both bounds are empty. An index the
    // filter cannot map leaves getAmountComparator null and adds an error.
    if (amountComparator == null || (amountFrom == null && amountTo == null)) {
      sendFilter.setAmountComparator(null);
      sendFilter.setFromAmount(null);
      sendFilter.setToAmount(null);
    } else {
      sendFilter.setAmountComparatorIndex(amountComparator);
      if (sendFilter.getAmountComparator() == null) {
        form = form.withError("amountComparator", "error.invalid");
      }

      // Narrowed like dates. Example: amountFrom null and amountTo 100 give LESS with fromAmount
      // 100. amountFrom 50 and amountTo null give GREATER with fromAmount 50. In both cases
      // toAmount is null.
      if (sendFilter.getAmountComparator() == FilterComparator.Amount.BETWEEN) {
        if (amountFrom == null) {
          sendFilter.setFromAmount(amountTo);
          sendFilter.setAmountComparator(FilterComparator.Amount.LESS);
          sendFilter.setToAmount(null);
        } else {
          if (amountTo == null) {
            sendFilter.setFromAmount(amountFrom);
            sendFilter.setAmountComparator(FilterComparator.Amount.GREATER);
            sendFilter.setToAmount(null);
          } else {
            sendFilter.setFromAmount(amountFrom);
            sendFilter.setToAmount(amountTo);
          }
        }
      } else {
        // Without amountFrom, a comparator other than BETWEEN is dropped. toAmount is cleared in
        // every case.
        if (amountFrom == null) {
          sendFilter.setAmountComparator(null);
        }
        sendFilter.setFromAmount(amountFrom);
        sendFilter.setToAmount(null);
      }
    }

    // The signed flag and the sender are copied without checks, including null.
    sendFilter.setDsOverviewSigned(isSigned);
    sendFilter.setSender(sender);
    if (senderComparator != null) {
      sendFilter.setSenderComparator(senderComparator);
    } else {
      sendFilter.setSenderComparator(0);
    }

    return form;
  }
}
