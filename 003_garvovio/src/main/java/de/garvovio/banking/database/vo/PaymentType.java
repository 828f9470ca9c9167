package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

public enum PaymentType {
	MANDATE, SEPA, DTAZV, MT101, AUSTRIAN_TAX_OFFICE, AUSTRIAN_POSTBAR, CHEQUE, SEPA_FOREIGN, SWIFT, SWISS_ESR, SWISS_POST_ACCOUNT, SWISS_IID, SWISS_DOMESTIC;
}
