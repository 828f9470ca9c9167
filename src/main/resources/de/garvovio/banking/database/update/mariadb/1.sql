-- schema version 1: the tables of the entities in de.garvovio.banking.database.vo
create table account (
  id                            integer auto_increment not null,
  account_holder                varchar(255),
  account_holder_htd            varchar(255),
  bank_id                       integer,
  bic                           varchar(255),
  cm_identification             varchar(255),
  credit_limit                  decimal(16,3),
  currency                      varchar(255),
  description                   varchar(255),
  dtazv_originator_id           integer,
  folder_id                     integer,
  french_account_number         varchar(255),
  french_bank_code              varchar(255),
  french_branch_code            varchar(255),
  french_check_code             varchar(255),
  german_account_number         varchar(255),
  german_bank_code              varchar(255),
  iban                          varchar(255),
  ignore_account_information    tinyint(1) default 0 not null,
  info_text                     varchar(255),
  investment_amount             decimal(16,3),
  mt101_originator_id           integer,
  name                          varchar(255),
  national_account_number       varchar(255),
  national_bank_code            varchar(255),
  sepa_originator_id            integer,
  type                          integer,
  use_virtual_balances          tinyint(1) default 0 not null,
  virtual_start_balance         decimal(16,3),
  virtual_start_date            date,
  constraint pk_account primary key (id)
);

create table account_permission (
  id                            integer auto_increment not null,
  account_id                    integer,
  bank_user_id                  integer,
  constraint pk_account_permission primary key (id)
);

create table ap_overwrite (
  id                            integer auto_increment not null,
  account_id                    integer,
  amount_limit                  decimal(16,3),
  bank_user_id                  integer,
  previous_enabled              tinyint(1) default 0 not null,
  constraint pk_ap_overwrite primary key (id)
);

create table application_info (
  id                            integer auto_increment not null,
  prop_name                     varchar(255) not null,
  prop_value                    longtext,
  constraint pk_application_info primary key (id)
);

create table automatic_export (
  id                            integer auto_increment not null,
  activated                     tinyint(1) default 0 not null,
  conversion_id                 integer,
  convert_to_pdf                tinyint(1) default 0 not null,
  directory                     varchar(255),
  name                          varchar(255),
  pattern                       varchar(255),
  tenant_id                     integer,
  type                          integer,
  constraint pk_automatic_export primary key (id)
);

create table automatic_export_account (
  automatic_export_id           integer not null,
  account_id                    integer not null,
  constraint pk_automatic_export_account primary key (automatic_export_id,account_id)
);

create table automatic_export_folder (
  automatic_export_id           integer not null,
  cm_folder_id                  integer not null,
  constraint pk_automatic_export_folder primary key (automatic_export_id,cm_folder_id)
);

create table awv_dika_entry (
  id                            integer auto_increment not null,
  abstract_entry_id             integer,
  amount_in_eur                 double,
  country_code                  varchar(255),
  purpose                       varchar(255),
  reference_amount              varchar(255),
  constraint uq_awv_dika_entry_abstract_entry_id unique (abstract_entry_id),
  constraint pk_awv_dika_entry primary key (id)
);

create table awv_dir_inv_entry (
  id                            integer auto_increment not null,
  abstract_entry_id             integer,
  amount_in_eur                 double,
  country_code                  varchar(255),
  isin                          varchar(255),
  label                         varchar(255),
  reference_amount              varchar(255),
  stock_number                  integer,
  constraint pk_awv_dir_inv_entry primary key (id)
);

create table awv_entry (
  id                            integer auto_increment not null,
  cancellation                  tinyint(1) default 0 not null,
  category                      integer,
  cm_booking_id                 integer,
  comment                       varchar(255),
  entry_reporter_person_id      integer,
  report_month                  varchar(255),
  report_reference              varchar(255),
  service_code                  varchar(255),
  tenant_id                     integer,
  type                          integer,
  country_code                  varchar(255),
  origin                        integer,
  signed_payment_id             integer,
  exported                      tinyint(1) default 0 not null,
  constraint pk_awv_entry primary key (id)
);

create table awv_export (
  id                            integer auto_increment not null,
  export_file                   varchar(255),
  export_time                   datetime(6),
  export_user                   varchar(255),
  month                         varchar(255),
  tenant_id                     integer,
  constraint pk_awv_export primary key (id)
);

create table awv_company (
  id                            integer auto_increment not null,
  company_id                    integer,
  country                       varchar(255),
  institute_id                  varchar(255),
  name                          varchar(255),
  post_office_box               varchar(255),
  street                        varchar(255),
  tenant_id                     integer,
  town                          varchar(255),
  zip_code                      varchar(255),
  constraint pk_awv_company primary key (id)
);

create table awv_participant_contact_person (
  person_id                     integer auto_increment not null,
  company_id                    integer,
  department                    varchar(255),
  email                         varchar(255),
  extranet_id                   varchar(255),
  fax                           varchar(255),
  first_name                    varchar(255),
  phone                         varchar(255),
  surname                       varchar(255),
  title                         varchar(255),
  constraint pk_awv_participant_contact_person primary key (person_id)
);

create table awv_transit_entry (
  id                            integer auto_increment not null,
  abstract_entry_id             integer,
  amount_in_eur                 double,
  country_code                  varchar(255),
  reference_amount              varchar(255),
  ware_code                     varchar(255),
  ware_name                     varchar(255),
  constraint pk_awv_transit_entry primary key (id)
);

create table bank_settings (
  id                            integer auto_increment not null,
  bank_parameters               longblob,
  bank_parameters_time          datetime(6),
  country_code                  varchar(255),
  customer_id                   varchar(255),
  display_name                  varchar(255),
  e001_key_key_id               integer,
  e002_key_key_id               integer,
  expected_digest_e001          varchar(255),
  expected_digest_e002          varchar(255),
  expected_digest_x001          varchar(255),
  expected_digest_x002          varchar(255),
  host_id                       varchar(255),
  icon                          varchar(255),
  prot_version                  varchar(255),
  tenant_id                     integer,
  certs_without_expiration_date tinyint(1) default 0 not null,
  transfer_system               tinyint(1) default 0 not null,
  transport_only                tinyint(1),
  unique_key                    varchar(255),
  url                           varchar(255),
  vop_activated                 tinyint(1) default 0 not null,
  vop_mandatory                 tinyint(1) default 0 not null,
  x001_key_key_id               integer,
  x002_key_key_id               integer,
  constraint pk_bank_settings primary key (id)
);

create table bank_user (
  id                            integer auto_increment not null,
  auth_cert                     longblob,
  auth_key                      longblob,
  auth_key_length               integer not null,
  bank_id                       integer,
  bundesbank_file_number        varchar(255),
  deactivated                   tinyint(1) default 0 not null,
  default_user                  varchar(255),
  dtaus_reference_number        integer,
  encr_cert                     longblob,
  encr_key                      longblob,
  encr_key_length               integer not null,
  ini_letter                    longblob,
  lock_user_signature           longblob,
  order_number                  varchar(255),
  sepa_message_id               integer,
  sig_cert                      longblob,
  sig_key                       longblob,
  sig_key_length                integer not null,
  signature_version             varchar(255),
  state                         integer,
  user_id                       integer,
  with_certs                    tinyint(1) default 0 not null,
  constraint pk_bank_user primary key (id)
);

create table bank_user_htd_info (
  id                            integer auto_increment not null,
  bank_user_id                  integer,
  city                          varchar(255),
  country                       varchar(255),
  htd_time                      datetime(6),
  name                          varchar(255),
  post_code                     varchar(255),
  region                        varchar(255),
  street                        varchar(255),
  user_id                       varchar(255),
  user_name                     varchar(255),
  ebics_host_id                 varchar(255),
  constraint pk_bank_user_htd_info primary key (id)
);

create table cluster_node (
  id                            integer auto_increment not null,
  base_url                      varchar(255) not null,
  secret                        varchar(255),
  primary_node                  tinyint(1) default 0 not null,
  constraint pk_cluster_node primary key (id)
);

create table cm_balance (
  id                            integer auto_increment not null,
  booking_balance               decimal(16,3),
  value_balance                 decimal(16,3),
  value_balance_with_advice     decimal(16,3),
  value_date                    date,
  account_id                    integer,
  constraint pk_cm_balance primary key (id)
);

create table cm_bank (
  id                            integer auto_increment not null,
  advice_fetch_activated        tinyint(1) default 0 not null,
  advice_fetch_type             varchar(255),
  advice_format                 varchar(255),
  bank_id                       integer,
  bka_fetch_activated           tinyint(1) default 0 not null,
  bka_fetch_mode                integer,
  bka_fetch_type                varchar(255),
  bki_fetch_activated           tinyint(1) default 0 not null,
  bki_fetch_mode                integer,
  bki_fetch_type                varchar(255),
  c54_fetch_activated           tinyint(1) default 0 not null,
  c54_fetch_mode                integer,
  c54_fetch_type                varchar(255),
  credit_advice_fetch_activated tinyint(1) default 0 not null,
  credit_advice_fetch_mode      integer,
  credit_advice_fetch_type      varchar(255),
  cumulative_advice_provision   tinyint(1) default 0 not null,
  last_bka_fetch                date,
  last_bki_fetch                date,
  last_c54_fetch                date,
  last_credit_advice_fetch      date,
  last_sta_fetch                date,
  last_vmk_fetch                date,
  multidays_advice_repeated     tinyint(1) default 0 not null,
  sta_fetch_mode                integer,
  statement_fetch_activated     tinyint(1) default 0 not null,
  statement_fetch_type          varchar(255),
  statement_format              varchar(255),
  vb_calculation_with_credit_advices tinyint(1) default 0 not null,
  vmk_fetch_mode                integer,
  constraint pk_cm_bank primary key (id)
);

create table cm_booking (
  id                            integer auto_increment not null,
  account_id                    integer,
  additional_information        varchar(255),
  amount                        decimal(16,3),
  balance                       decimal(16,3),
  bank_reference                varchar(255),
  booking_date                  date,
  booking_key                   varchar(255),
  booking_text                  varchar(255),
  charges_amount                decimal(16,3),
  charges_currency              varchar(255),
  collective                    tinyint(1) default 0 not null,
  converted_amount              decimal(16,3),
  converted_currency            varchar(255),
  count_transactions            integer,
  counter_party                 varchar(255),
  counter_party_account_number  varchar(255),
  counter_party_bank_code       varchar(255),
  counter_party_creditor_id     varchar(255),
  counter_party_mandate_reference varchar(255),
  currency_code                 varchar(255),
  customer_reference            varchar(255),
  customer_reference_date       date,
  debit                         tinyint(1) default 0 not null,
  domain_code                   varchar(255),
  end_to_end_id                 varchar(255),
  entry_number                  varchar(255),
  exchange_rate                 decimal(16,3),
  exchange_rate_date            date,
  exemption                     tinyint(1),
  family_code                   varchar(255),
  fee_type                      varchar(255),
  gvc                           varchar(255),
  instr_id                      varchar(255),
  interbank_transaction_code    varchar(255),
  local_party                   varchar(255),
  local_party_account_number    varchar(255),
  local_party_bank_code         varchar(255),
  local_party_creditor_id       varchar(255),
  local_party_mandate_reference varchar(255),
  msg_id                        varchar(255),
  ntry_ref                      varchar(255),
  original_amount               decimal(16,3),
  original_currency             varchar(255),
  page_id                       integer,
  parent_booking_id             integer,
  pmt_inf_id                    varchar(255),
  pos                           integer not null,
  primanota                     varchar(255),
  purpose                       varchar(255),
  purpose_code                  varchar(255),
  purpose_overview              varchar(255),
  rejection_cause_code          varchar(255),
  reversal                      tinyint(1) default 0 not null,
  settlement_amount             decimal(16,3),
  settlement_currency           varchar(255),
  signed_payments               tinyint(1),
  statement_id                  integer,
  sts                           varchar(255),
  sub_family_code               varchar(255),
  text_key_appendix             varchar(255),
  transaction_code              varchar(255),
  transaction_id                varchar(255),
  ultimate_counter_party        varchar(255),
  ultimate_local_party          varchar(255),
  unavailabilty_rating          tinyint(1),
  value_date                    date,
  constraint pk_cm_booking primary key (id)
);

create table cm_booking_filter (
  id                            integer auto_increment not null,
  user_id                       integer not null,
  filter_active                 tinyint(1) default 0 not null,
  booking_date_from             date,
  booking_date_to               date,
  booking_date_comp             integer,
  value_date_from               date,
  value_date_to                 date,
  value_date_comp               integer,
  text                          varchar(255),
  text_comp                     integer,
  amount_from                   decimal(16,3),
  amount_to                     decimal(16,3),
  amount_comp                   integer,
  booking_direction             integer,
  booking_type                  integer,
  booking_type_text             varchar(255),
  constraint pk_cm_booking_filter primary key (id)
);

create table cm_charge (
  id                            integer auto_increment not null,
  amount                        decimal(16,3),
  bank_identification           varchar(255),
  currency_code                 varchar(255),
  booking_id                    integer,
  statement_id                  integer,
  page_id                       integer,
  constraint pk_cm_charge primary key (id)
);

create table cm_check (
  id                            integer auto_increment not null,
  user_id                       integer not null,
  account_id                    integer,
  statement_id                  integer,
  page_id                       integer,
  constraint pk_cm_check primary key (id)
);

create table cm_folder (
  id                            integer auto_increment not null,
  name                          varchar(255),
  tenant_id                     integer,
  constraint pk_cm_folder primary key (id)
);

create table cm_page (
  id                            integer auto_increment not null,
  closing_balance               decimal(16,3),
  closing_date                  date,
  count_credit                  integer not null,
  count_debit                   integer not null,
  creation_date                 datetime(6),
  currency_code                 varchar(255),
  file_id                       integer,
  opening_balance               decimal(16,3),
  page_number                   varchar(255),
  statement_id                  integer,
  sum_credit                    decimal(16,3),
  sum_debit                     decimal(16,3),
  max_credit                    decimal(16,3),
  max_debit                     decimal(16,3),
  min_credit                    decimal(16,3),
  min_debit                     decimal(16,3),
  opening_date                  date,
  reference1                    varchar(255),
  reference2                    varchar(255),
  constraint pk_cm_page primary key (id)
);

create table cm_pdf_statement (
  id                            integer auto_increment not null,
  account_id                    integer,
  bank_id                       integer,
  local_file_id                 integer,
  statement_date                date,
  statement_number              integer,
  type                          integer,
  zip_file_name                 varchar(255),
  constraint pk_cm_pdf_statement primary key (id)
);

create table cm_statement (
  id                            integer auto_increment not null,
  account_id                    integer,
  additional_information        varchar(255),
  closing_balance               decimal(16,3),
  closing_date                  date,
  closing_final                 tinyint(1) default 0 not null,
  count_bookings                integer,
  count_credit                  integer not null,
  count_debit                   integer not null,
  creation_date                 datetime(6),
  currency_code                 varchar(255),
  file_id                       integer,
  legal_number                  varchar(255),
  max_credit                    decimal(16,3),
  max_debit                     decimal(16,3),
  md5_hash                      varchar(255),
  min_credit                    decimal(16,3),
  min_debit                     decimal(16,3),
  opening_balance               decimal(16,3),
  opening_date                  date,
  opening_final                 tinyint(1) default 0 not null,
  original_filename             varchar(255),
  page_number                   varchar(255),
  reference1                    varchar(255),
  reference2                    varchar(255),
  statement_number              integer,
  sum_credit                    decimal(16,3),
  sum_debit                     decimal(16,3),
  type                          integer,
  unique_id                     varchar(255),
  constraint pk_cm_statement primary key (id)
);

create table cm_value_group (
  id                            integer auto_increment not null,
  name                          varchar(255),
  tenant_id                     integer,
  constraint pk_cm_value_group primary key (id)
);

create table cm_value_group_account (
  cm_value_group_id             integer not null,
  account_id                    integer not null,
  constraint pk_cm_value_group_account primary key (cm_value_group_id,account_id)
);

create table cm_value_group_folder (
  cm_value_group_id             integer not null,
  cm_folder_id                  integer not null,
  constraint pk_cm_value_group_folder primary key (cm_value_group_id,cm_folder_id)
);

create table conversion (
  id                            integer auto_increment not null,
  date_format                   varchar(255),
  field_separator               varchar(255),
  fields                        varchar(255),
  include_header                tinyint(1) default 0 not null,
  name                          varchar(255),
  number_format                 varchar(255),
  tenant_id                     integer,
  text_separator                varchar(255),
  type                          integer,
  constraint pk_conversion primary key (id)
);

create table converter_format (
  id                            integer auto_increment not null,
  country_code                  varchar(255),
  encoding                      varchar(255),
  field_separator               varchar(255),
  format                        varchar(255),
  has_header                    tinyint(1) default 0 not null,
  tenant_id                     integer,
  type                          integer,
  constraint pk_converter_format primary key (id)
);

create table directory_scanner (
  id                            integer auto_increment not null,
  archive_directory             varchar(255),
  bank_id                       integer,
  directory                     varchar(255),
  error_directory               varchar(255),
  order_or_file_type            varchar(255),
  reg_ex                        varchar(255),
  constraint pk_directory_scanner primary key (id)
);

create table ds_bank (
  id                            integer auto_increment not null,
  activated                     tinyint(1) default 0 not null,
  hvz                           tinyint(1) default 0 not null,
  bank_id                       integer,
  constraint pk_ds_bank primary key (id)
);

create table ds_open_order (
  id                            integer auto_increment not null,
  additional_order_info         varchar(255),
  amount                        decimal(16,3),
  amount_currency               varchar(255),
  bank_user_id                  integer,
  customer_id                   varchar(255),
  datasize                      bigint,
  digest_hex                    varchar(255),
  file_type                     varchar(255),
  num_sig_done                  integer not null,
  num_sig_required              integer not null,
  order_data_id                 integer,
  order_data_available          tinyint(1) default 0 not null,
  order_id                      varchar(255),
  payment_data_id               integer,
  payment_data_available        tinyint(1) default 0 not null,
  pmt_type                      integer,
  submission_date               datetime(6),
  ticket                        longblob,
  user_id                       varchar(255),
  user_name                     varchar(255),
  originator                    varchar(255),
  bank_id                       integer,
  order_type                    varchar(255),
  signable                      tinyint(1) default 0 not null,
  constraint pk_ds_open_order primary key (id)
);

create table ds_open_order_signer (
  id                            integer auto_increment not null,
  customer_id                   varchar(255),
  sign_date                     datetime(6),
  user_id                       varchar(255),
  user_name                     varchar(255),
  open_order_id                 integer,
  constraint pk_ds_open_order_signer primary key (id)
);

create table ds_order_details (
  id                            integer auto_increment not null,
  additional_order_info         varchar(255),
  amount                        decimal(16,3),
  amount_currency               varchar(255),
  bank_id                       integer,
  customer_id                   varchar(255),
  data_file_id                  integer,
  datasize                      bigint,
  error_code                    varchar(255),
  file_type                     varchar(255),
  filename                      varchar(255),
  num_sig_done                  integer,
  num_sig_required              integer,
  order_id                      varchar(255),
  pmt_type                      integer,
  state                         integer,
  submission_date               datetime(6),
  ticket                        longblob,
  type                          integer,
  user_id                       varchar(255),
  user_name                     varchar(255),
  constraint pk_ds_order_details primary key (id)
);

create table ds_order_details_account (
  ds_order_details_id           integer not null,
  account_id                    integer not null,
  constraint pk_ds_order_details_account primary key (ds_order_details_id,account_id)
);

create table ds_signing_info (
  id                            integer auto_increment not null,
  customer_id                   varchar(255),
  ds_order_details_id           integer,
  ip_address                    varchar(255),
  sign_date                     datetime(6),
  user_id                       varchar(255),
  user_name                     varchar(255),
  constraint pk_ds_signing_info primary key (id)
);

create table export_file (
  id                            integer auto_increment not null,
  last_update                   datetime(6),
  workspace_file_id             integer,
  account_id                    integer,
  constraint pk_export_file primary key (id)
);

create table export_file_export (
  export_file_id                integer not null,
  automatic_export_id           integer not null,
  constraint pk_export_file_export primary key (export_file_id,automatic_export_id)
);

create table export_file_account (
  export_file_id                integer not null,
  account_id                    integer not null,
  constraint pk_export_file_account primary key (export_file_id,account_id)
);

create table exportfile_filter (
  id                            integer auto_increment not null,
  user_id                       integer not null,
  from_date                     date,
  to_date                       date,
  date_comp                     integer,
  export_file_active            tinyint(1) default 0 not null,
  automatic_export_id           integer,
  file_name                     varchar(255),
  file_name_comp                integer not null,
  constraint pk_exportfile_filter primary key (id)
);

create table fetch_entry (
  id                            integer auto_increment not null,
  bank_id                       integer,
  error                         varchar(255),
  fetch_type                    varchar(255),
  fetched                       datetime(6),
  fetcher                       varchar(255),
  file_id                       integer,
  file_type                     varchar(255),
  from_date                     date,
  order_type                    varchar(255),
  to_date                       date,
  constraint pk_fetch_entry primary key (id)
);

create table fe_filter (
  id                            integer auto_increment not null,
  user_id                       integer not null,
  from_date                     date,
  to_date                       date,
  date_comp                     integer,
  bank_id                       integer,
  order_type                    varchar(255),
  order_type_comp               integer,
  fetch_active                  tinyint(1) default 0 not null,
  fetcher                       varchar(255),
  fetcher_comp                  integer,
  constraint pk_fe_filter primary key (id)
);

create table hac_entry (
  id                            integer auto_increment not null,
  action                        integer,
  additional_information        varchar(255),
  bank_id                       integer,
  customer_id                   varchar(255),
  file_type                     varchar(255),
  generalized_order_type        varchar(255),
  hac_time                      datetime(6),
  order_number                  varchar(255),
  order_type                    varchar(255),
  reason                        varchar(255),
  user_id                       varchar(255),
  constraint pk_hac_entry primary key (id)
);

create table license (
  id                            varchar(255) not null,
  content                       longblob,
  constraint pk_license primary key (id)
);

create table log_entry (
  id                            integer auto_increment not null,
  log_time                      datetime(6),
  actor_id                      integer,
  tenant_id                     integer,
  account_id                    integer,
  message_name                  varchar(255),
  message                       varchar(255),
  deleted                       tinyint(1) default 0 not null,
  constraint pk_log_entry primary key (id)
);

create table log_filter (
  id                            integer auto_increment not null,
  account_id                    integer,
  active                        tinyint(1) default 0 not null,
  date_compator                 integer,
  filter_user_id                integer,
  from_date                     date,
  to_date                       date,
  type                          varchar(255),
  user_id                       integer,
  constraint pk_log_filter primary key (id)
);

create table login_session (
  id                            bigint auto_increment not null,
  user_id                       integer not null,
  active                        tinyint(1) default 0 not null,
  session_activity              datetime(6),
  constraint pk_login_session primary key (id)
);

create table notification (
  id                            integer auto_increment not null,
  bank_id                       integer,
  fetch_type                    varchar(255),
  fetched                       datetime(6),
  file_id                       integer,
  file_type                     varchar(255),
  grp_sts                       varchar(255),
  nb_of_rjct                    integer,
  order_info                    varchar(255),
  order_type                    varchar(255),
  orgnl_ctrl_sum                decimal(16,3),
  orgnl_msg_id                  varchar(255),
  orgnl_msg_nm_id               varchar(255),
  orgnl_nb_of_txs               integer not null,
  send_id                       integer,
  size                          bigint,
  type                          integer,
  md5_hash                      varchar(255),
  constraint pk_notification primary key (id)
);

create table notification_filter (
  id                            integer auto_increment not null,
  bank_id                       integer,
  date_comparator               integer,
  from_date                     date,
  notification_active           tinyint(1) default 0 not null,
  order_type                    varchar(255),
  order_type_comparator         integer,
  to_date                       date,
  user_id                       integer,
  constraint pk_notification_filter primary key (id)
);

create table notification_pmt_inf (
  id                            integer auto_increment not null,
  notification_id               integer,
  orgnl_ctrl_sum                decimal(16,3),
  orgnl_nb_of_txs               integer not null,
  orgnl_pmt_inf_id              varchar(255),
  pmt_inf_sts                   varchar(255),
  constraint pk_notification_pmt_inf primary key (id)
);

create table notification_setting (
  id                            integer auto_increment not null,
  active                        tinyint(1) default 0 not null,
  bank_id                       integer,
  bundesbank                    tinyint(1) default 0 not null,
  callback_fetch_type           varchar(255),
  callback_notifications        tinyint(1) default 0 not null,
  credit_fetch_type             varchar(255),
  credit_notifications          tinyint(1) default 0 not null,
  debit_fetch_type              varchar(255),
  debit_notifications           tinyint(1) default 0 not null,
  fetch_mode                    integer,
  foreign_fetch_type            varchar(255),
  foreign_notifications         tinyint(1) default 0 not null,
  instant_fetch_type            varchar(255),
  instant_notifications         tinyint(1) default 0 not null,
  last_fetch                    date,
  vop_fetch_type                varchar(255),
  vop_notifications             tinyint(1) default 0 not null,
  constraint pk_notification_setting primary key (id)
);

create table notification_trx (
  id                            integer auto_increment not null,
  amount                        decimal(16,3),
  amount_currency               varchar(255),
  creditor_id                   varchar(255),
  execution_date                datetime(6),
  mandate_id                    varchar(255),
  mandate_sign_date             date,
  notification_id               integer,
  orgnl_end_to_end_id           varchar(255),
  orgnl_instr_id                varchar(255),
  originator                    varchar(255),
  originator_account_number     varchar(255),
  originator_bank_code          varchar(255),
  pmt_inf_id                    integer,
  purpose                       varchar(255),
  recipient                     varchar(255),
  recipient_account_number      varchar(255),
  recipient_bank_code           varchar(255),
  send_id                       integer,
  signed_payment_id             integer,
  status_reason_info            varchar(255),
  tx_sts                        varchar(255),
  constraint pk_notification_trx primary key (id)
);

create table open_id_token (
  id                            integer auto_increment not null,
  user_id                       integer not null,
  access_token                  longtext,
  id_token                      longtext,
  refresh_token                 longtext,
  constraint pk_open_id_token primary key (id)
);

create table pmt_open (
  id                            integer auto_increment not null,
  business_id                   integer,
  created_user_id               integer,
  created                       datetime(6),
  confirmed_user_id             integer,
  confirmed                     datetime(6),
  version                       integer,
  locking_user_id               integer,
  deleted                       tinyint(1),
  has_four_eyes_change          tinyint(1),
  bank_id                       integer not null,
  account_id                    integer,
  pmt_type                      integer,
  order_type                    varchar(3),
  file_type                     varchar(50),
  is_credit                     tinyint(1),
  is_urgent                     tinyint(1),
  originator                    varchar(70),
  recipient                     varchar(70),
  amount                        decimal(38,3),
  amount_currency               varchar(3),
  purpose                       varchar(140),
  execution_date                datetime(6),
  payment_data                  longblob,
  generic_purpose               varchar(150),
  folder_id                     integer,
  salary_payment                tinyint(1),
  constraint pk_pmt_open primary key (id)
);

create table order_type (
  id                            integer auto_increment not null,
  bank_id                       integer,
  description                   varchar(255),
  file_format                   varchar(255),
  generalized_order_type        varchar(255),
  num_sig_required              integer,
  order_format                  varchar(255),
  order_type                    varchar(255),
  transfer_type                 integer,
  constraint pk_order_type primary key (id)
);

create table password_history (
  id                            integer auto_increment not null,
  change_date                   datetime(6),
  hash_value                    varchar(255),
  user_id                       integer,
  constraint pk_password_history primary key (id)
);

create table pmt_exchange_rate (
  id                            integer auto_increment not null,
  exchange_rate                 decimal(16,3),
  rate_time                     datetime(6),
  currency_code                 varchar(255),
  constraint pk_pmt_exchange_rate primary key (id)
);

create table pmt_filter (
  id                            integer auto_increment not null,
  account_id                    integer,
  amount_comparator             integer,
  amount_from                   decimal(16,3),
  amount_to                     decimal(16,3),
  execution_date_compator       integer,
  filter_user_id                integer,
  from_execution_date           date,
  open_payments_filter_active   tinyint(1) default 0 not null,
  payments_template_filter_active tinyint(1) default 0 not null,
  periodic_payments_filter_active tinyint(1) default 0 not null,
  pmt_type                      integer,
  pmt_type_comparator           integer,
  signed_payments_filter_active tinyint(1) default 0 not null,
  state                         integer,
  text                          varchar(255),
  text_comparator               integer,
  to_execution_date             date,
  user_id                       integer,
  constraint pk_pmt_filter primary key (id)
);

create table pmt_folder (
  id                            integer auto_increment not null,
  name                          varchar(255),
  tenant_id                     integer,
  constraint pk_pmt_folder primary key (id)
);

create table pmt_originator (
  id                            integer auto_increment not null,
  default_account_id            integer,
  name                          varchar(255),
  originator_info               longblob,
  payment_type                  integer,
  tenant_id                     integer,
  constraint pk_pmt_originator primary key (id)
);

create table pmt_properties (
  id                            integer auto_increment not null,
  mt101_one_logical_file_per_order tinyint(1),
  mt101_swift_header            tinyint(1),
  bank_id                       integer,
  dtazv_one_logical_file_per_order tinyint(1),
  save_mt101_account_currency   tinyint(1),
  sepa_lead_time_for_debits     integer,
  sepa_max_exec_date            integer,
  sepa_max_urgent_payments_per_file integer,
  constraint pk_pmt_properties primary key (id)
);

create table pmt_recipient (
  id                            integer auto_increment not null,
  business_id                   integer,
  created_user_id               integer,
  created                       datetime(6),
  confirmed_user_id             integer,
  confirmed                     datetime(6),
  version                       integer,
  locking_user_id               integer,
  deleted                       tinyint(1),
  has_four_eyes_change          tinyint(1),
  account_number                varchar(255),
  bank_code                     varchar(255),
  bank_name                     varchar(255),
  display_name                  varchar(255),
  name                          varchar(255),
  payment_type                  integer,
  purpose                       varchar(255),
  recipient_info                longblob,
  reference                     varchar(255),
  sepa_mandate_id               varchar(255),
  tenant_id                     integer,
  vop_date                      datetime(6),
  vop_name                      varchar(255),
  vop_result                    varchar(255),
  constraint pk_pmt_recipient primary key (id)
);

create table pmt_template (
  id                            integer auto_increment not null,
  account_id                    integer,
  amount                        decimal(16,3),
  amount_currency               varchar(255),
  bank_id                       integer,
  credit                        tinyint(1) default 0 not null,
  file_type                     varchar(255),
  file_type_or_btf              varchar(255),
  folder_id                     integer,
  name                          varchar(255),
  order_type                    varchar(255),
  originator                    varchar(255),
  payment_data                  longblob,
  pmt_type                      integer,
  recipient                     varchar(255),
  salary_payment                tinyint(1) default 0 not null,
  urgent                        tinyint(1) default 0 not null,
  unique_name                   varchar(255),
  generic_purpose               varchar(255),
  constraint pk_pmt_template primary key (id)
);

create table pmt_transfer_type (
  id                            integer auto_increment not null,
  bank_id                       integer,
  btf                           varchar(255),
  btf_vop                       varchar(255),
  order_type                    varchar(255),
  order_type_vop                varchar(255),
  pmt_type                      integer,
  scheme                        integer,
  constraint pk_pmt_transfer_type primary key (id)
);

create table pdf_statements_filter (
  id                            integer auto_increment not null,
  account_id                    integer,
  bank_id                       integer,
  date_comparator               integer,
  from_date                     date,
  statement_active              tinyint(1) default 0 not null,
  to_date                       date,
  type                          integer,
  user_id                       integer,
  constraint pk_pdf_statements_filter primary key (id)
);

create table pmt_periodic (
  id                            integer auto_increment not null,
  business_id                   integer,
  created_user_id               integer,
  created                       datetime(6),
  confirmed_user_id             integer,
  confirmed                     datetime(6),
  version                       integer,
  locking_user_id               integer,
  deleted                       tinyint(1),
  has_four_eyes_change          tinyint(1),
  bank_id                       integer not null,
  account_id                    integer,
  pmt_type                      integer,
  order_type                    varchar(3),
  file_type                     varchar(50),
  is_credit                     tinyint(1),
  is_urgent                     tinyint(1),
  originator                    varchar(70),
  recipient                     varchar(70),
  amount                        decimal(38,3),
  amount_currency               varchar(3),
  purpose                       varchar(140),
  exec_ival                     integer not null,
  first_execution_date          date,
  last_execution_date           date,
  previous_execution_date       date,
  next_execution_date           date,
  payment_data                  longblob,
  generic_purpose               varchar(150),
  folder_id                     integer,
  salary_payment                tinyint(1),
  constraint pk_pmt_periodic primary key (id)
);

create table preference (
  id                            integer auto_increment not null,
  pref_value                    varchar(4000),
  application_id                integer not null,
  preference_id                 varchar(255) not null,
  user_id                       integer,
  tenant_id                     integer,
  constraint pk_preference primary key (id)
);

create table protocol_setting (
  id                            integer auto_increment not null,
  active                        tinyint(1) default 0 not null,
  bank_id                       integer,
  fetch_mode                    integer,
  format                        varchar(3),
  last_fetch                    datetime(6),
  constraint pk_protocol_setting primary key (id)
);

create table ptk_entry (
  id                            integer auto_increment not null,
  data                          varchar(255),
  ptk_time                      datetime(6),
  result                        integer,
  bank_id                       integer,
  action                        integer,
  customer_id                   varchar(255),
  user_id                       varchar(255),
  order_type                    varchar(255),
  order_number                  varchar(255),
  constraint pk_ptk_entry primary key (id)
);

create table rsapublic_key (
  key_id                        integer auto_increment not null,
  certificate                   longblob,
  exponent                      longblob,
  modulo                        longblob,
  constraint pk_rsapublic_key primary key (key_id)
);

create table scheduler (
  id                            integer auto_increment not null,
  bank_id                       integer,
  bank_user_id                  integer,
  days                          varchar(255),
  error                         varchar(255),
  hour                          varchar(255),
  fetch_interval                integer,
  last_fetch                    datetime(6),
  login_user_id                 integer,
  minute                        varchar(255),
  month                         varchar(255),
  order_or_file_type            varchar(255),
  parameter                     varchar(255),
  year                          varchar(255),
  constraint pk_scheduler primary key (id)
);

create table scl_directory (
  id                            integer auto_increment not null,
  bic                           varchar(255),
  name                          varchar(255),
  sct                           tinyint(1) default 0 not null,
  sdd                           tinyint(1) default 0 not null,
  cor1                          tinyint(1) default 0 not null,
  b2b                           tinyint(1) default 0 not null,
  constraint pk_scl_directory primary key (id)
);

create table send_entry (
  id                            integer auto_increment not null,
  btf                           varchar(255),
  amount                        decimal(16,3),
  bank_id                       integer,
  callback_id                   integer,
  currency                      varchar(255),
  file_id                       integer,
  file_type                     varchar(255),
  file_type_or_btf              varchar(255),
  ip_address                    varchar(255),
  msg_id                        varchar(255),
  order_number                  varchar(255),
  order_type                    varchar(255),
  orig_file_name                varchar(255),
  original_send_type            varchar(255),
  pmt_type                      integer,
  scheme                        varchar(255),
  sender                        varchar(255),
  sent                          datetime(6),
  signed_payments               integer,
  size                          bigint,
  state                         integer,
  sts                           varchar(255),
  vop_sts                       varchar(255),
  additional_order_info         varchar(255),
  nb_of_txs                     integer,
  with_selaries                 tinyint(1) default 0 not null,
  error_code                    varchar(255),
  constraint pk_send_entry primary key (id)
);

create table send_account (
  send_entry_id                 integer not null,
  account_id                    integer not null,
  constraint pk_send_account primary key (send_entry_id,account_id)
);

create table send_filter (
  id                            integer auto_increment not null,
  account_id                    integer,
  amount_comparator             integer,
  bank_id                       integer,
  date_comparator               integer,
  ds_cancelled_active           tinyint(1) default 0 not null,
  ds_overview_active            tinyint(1) default 0 not null,
  ds_overview_signed            tinyint(1),
  ds_signed_active              tinyint(1) default 0 not null,
  ds_state                      integer,
  from_amount                   decimal(16,3),
  from_date                     date,
  order_number                  varchar(255),
  order_number_comparator       integer,
  order_type                    varchar(255),
  order_type_comparator         integer,
  pmt_type                      integer,
  pmt_type_comparator           integer,
  send_active                   tinyint(1) default 0 not null,
  send_state                    integer,
  sender                        varchar(255),
  sender_comparator             integer,
  to_amount                     decimal(16,3),
  to_date                       date,
  user_id                       integer,
  constraint pk_send_filter primary key (id)
);

create table pmt_signed (
  id                            integer auto_increment not null,
  account_id                    integer,
  amount                        decimal(16,3),
  amount_currency               varchar(255),
  booking_id                    integer,
  callback_id                   integer,
  credit                        tinyint(1) default 0 not null,
  execution_date                datetime(6),
  folder_id                     integer,
  manual_payment                tinyint(1) default 0 not null,
  originator                    varchar(255),
  payment_data                  longblob,
  pmt_inf_id                    varchar(255),
  pmt_type                      integer,
  purpose                       varchar(255),
  recipient                     varchar(255),
  reference                     varchar(255),
  salary_amount                 decimal(16,3),
  salary_payment                tinyint(1) default 0 not null,
  send_id                       integer,
  status_reason_info            varchar(255),
  sts                           varchar(255),
  urgent                        tinyint(1) default 0 not null,
  vop_sts                       varchar(255),
  end_to_end_id                 varchar(255),
  constraint pk_pmt_signed primary key (id)
);

create table simple_text_filter (
  id                            integer auto_increment not null,
  user_id                       integer not null,
  view_name                     integer not null,
  filter_active                 tinyint(1) default 0 not null,
  filter_text                   varchar(255),
  constraint pk_simple_text_filter primary key (id)
);

create table sorting (
  id                            integer auto_increment not null,
  additional_information        varchar(255),
  column_order                  varchar(255),
  column_sizes                  varchar(255),
  page_size                     integer,
  sort_ascending                tinyint(1) default 0 not null,
  sorting_column                integer,
  table_name                    integer not null,
  user_id                       integer not null,
  constraint pk_sorting primary key (id)
);

create table tenant (
  id                            integer auto_increment not null,
  name                          varchar(255) not null,
  uuid                          varchar(40),
  admins_uuid                   varchar(40),
  user_count                    integer,
  constraint pk_tenant primary key (id)
);

create table bl_user (
  id                            integer auto_increment not null,
  name                          varchar(255) not null,
  admin                         tinyint(1) default 0 not null,
  deleted                       tinyint(1) default 0 not null,
  uuid                          varchar(40),
  random_id                     varchar(255),
  challenge                     varchar(255),
  email                         varchar(255),
  given_name                    varchar(255),
  family_name                   varchar(255),
  encryption_key                longblob,
  error_counter                 integer not null,
  error_counter_reset           tinyint(1) default 0 not null,
  error_sign_counter            integer not null,
  error_sign_counter_reset      tinyint(1) default 0 not null,
  reset_password                tinyint(1) default 0 not null,
  key_dir                       varchar(255),
  last_des_fetch                datetime(6),
  last_login                    datetime(6),
  last_password_change          date,
  license_id                    varchar(255),
  web_license_id                varchar(255),
  security_medium               integer,
  constraint pk_bl_user primary key (id)
);

create table bl_user_tenant (
  bl_user_id                    integer not null,
  tenant_id                     integer not null,
  constraint pk_bl_user_tenant primary key (bl_user_id,tenant_id)
);

create table bl_user_managed_tenant (
  bl_user_id                    integer not null,
  tenant_id                     integer not null,
  constraint pk_bl_user_managed_tenant primary key (bl_user_id,tenant_id)
);

create table user_effective_permission (
  id                            integer auto_increment not null,
  bank_user_id                  integer,
  constraint pk_user_effective_permission primary key (id)
);

create table user_permission (
  id                            integer auto_increment not null,
  account_permission_id         integer,
  auth_level                    integer,
  bank_user_id                  integer,
  max_amount                    decimal(16,3),
  max_amount_currency           varchar(255),
  order_type_id                 integer,
  constraint pk_user_permission primary key (id)
);

create table web_authn (
  id                            integer auto_increment not null,
  counter                       bigint not null,
  rp_id                         varchar(255),
  serialized_data               longblob,
  yubikey_id                    integer,
  constraint pk_web_authn primary key (id)
);

create table workspace_file (
  id                            integer auto_increment not null,
  deleted                       tinyint(1) default 0 not null,
  md5_hash                      varchar(255),
  path                          varchar(255),
  prefix                        integer,
  sha256_hash                   varchar(255),
  size                          bigint,
  constraint pk_workspace_file primary key (id)
);

create table workspace_file_cluster_node (
  workspace_file_id             integer not null,
  cluster_node_id               integer not null,
  constraint pk_workspace_file_cluster_node primary key (workspace_file_id,cluster_node_id)
);

create table yubikey (
  id                            integer auto_increment not null,
  credential_id                 varchar(255),
  description                   varchar(255),
  public_id                     varchar(255),
  security_type                 integer,
  used_since                    date,
  user_id                       integer,
  oath_data                     varchar(2000),
  constraint pk_yubikey primary key (id)
);

create table yubikey_history (
  id                            integer auto_increment not null,
  error_message                 varchar(255),
  opt                           varchar(255),
  public_id                     varchar(255),
  user_id                       integer,
  constraint pk_yubikey_history primary key (id)
);

create table zip_filter (
  id                            integer auto_increment not null,
  bank_id                       integer,
  constraint pk_zip_filter primary key (id)
);

-- foreign keys and indices
create index ix_account_bank_id on account (bank_id);
alter table account add constraint fk_account_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_account_dtazv_originator_id on account (dtazv_originator_id);
alter table account add constraint fk_account_dtazv_originator_id foreign key (dtazv_originator_id) references pmt_originator (id) on delete restrict on update restrict;

create index ix_account_folder_id on account (folder_id);
alter table account add constraint fk_account_folder_id foreign key (folder_id) references cm_folder (id) on delete restrict on update restrict;

create index ix_account_mt101_originator_id on account (mt101_originator_id);
alter table account add constraint fk_account_mt101_originator_id foreign key (mt101_originator_id) references pmt_originator (id) on delete restrict on update restrict;

create index ix_account_sepa_originator_id on account (sepa_originator_id);
alter table account add constraint fk_account_sepa_originator_id foreign key (sepa_originator_id) references pmt_originator (id) on delete restrict on update restrict;

create index ix_account_permission_account_id on account_permission (account_id);
alter table account_permission add constraint fk_account_permission_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_account_permission_bank_user_id on account_permission (bank_user_id);
alter table account_permission add constraint fk_account_permission_bank_user_id foreign key (bank_user_id) references bank_user (id) on delete restrict on update restrict;

create index ix_ap_overwrite_account_id on ap_overwrite (account_id);
alter table ap_overwrite add constraint fk_ap_overwrite_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_ap_overwrite_bank_user_id on ap_overwrite (bank_user_id);
alter table ap_overwrite add constraint fk_ap_overwrite_bank_user_id foreign key (bank_user_id) references bank_user (id) on delete restrict on update restrict;

create index ix_automatic_export_conversion_id on automatic_export (conversion_id);
alter table automatic_export add constraint fk_automatic_export_conversion_id foreign key (conversion_id) references conversion (id) on delete restrict on update restrict;

create index ix_automatic_export_tenant_id on automatic_export (tenant_id);
alter table automatic_export add constraint fk_automatic_export_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_automatic_export_account_automatic_export on automatic_export_account (automatic_export_id);
alter table automatic_export_account add constraint fk_automatic_export_account_automatic_export foreign key (automatic_export_id) references automatic_export (id) on delete restrict on update restrict;

create index ix_automatic_export_account_account on automatic_export_account (account_id);
alter table automatic_export_account add constraint fk_automatic_export_account_account foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_automatic_export_folder_automatic_export on automatic_export_folder (automatic_export_id);
alter table automatic_export_folder add constraint fk_automatic_export_folder_automatic_export foreign key (automatic_export_id) references automatic_export (id) on delete restrict on update restrict;

create index ix_automatic_export_folder_cm_folder on automatic_export_folder (cm_folder_id);
alter table automatic_export_folder add constraint fk_automatic_export_folder_cm_folder foreign key (cm_folder_id) references cm_folder (id) on delete restrict on update restrict;

alter table awv_dika_entry add constraint fk_awv_dika_entry_abstract_entry_id foreign key (abstract_entry_id) references awv_entry (id) on delete restrict on update restrict;

create index ix_awv_dir_inv_entry_abstract_entry_id on awv_dir_inv_entry (abstract_entry_id);
alter table awv_dir_inv_entry add constraint fk_awv_dir_inv_entry_abstract_entry_id foreign key (abstract_entry_id) references awv_entry (id) on delete restrict on update restrict;

create index ix_awv_entry_cm_booking_id on awv_entry (cm_booking_id);
alter table awv_entry add constraint fk_awv_entry_cm_booking_id foreign key (cm_booking_id) references cm_booking (id) on delete restrict on update restrict;

create index ix_awv_entry_entry_reporter_person_id on awv_entry (entry_reporter_person_id);
alter table awv_entry add constraint fk_awv_entry_entry_reporter_person_id foreign key (entry_reporter_person_id) references awv_participant_contact_person (person_id) on delete restrict on update restrict;

create index ix_awv_entry_tenant_id on awv_entry (tenant_id);
alter table awv_entry add constraint fk_awv_entry_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_awv_entry_signed_payment_id on awv_entry (signed_payment_id);
alter table awv_entry add constraint fk_awv_entry_signed_payment_id foreign key (signed_payment_id) references pmt_signed (id) on delete restrict on update restrict;

create index ix_awv_export_tenant_id on awv_export (tenant_id);
alter table awv_export add constraint fk_awv_export_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_awv_company_tenant_id on awv_company (tenant_id);
alter table awv_company add constraint fk_awv_company_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_awv_participant_contact_person_company_id on awv_participant_contact_person (company_id);
alter table awv_participant_contact_person add constraint fk_awv_participant_contact_person_company_id foreign key (company_id) references awv_company (id) on delete restrict on update restrict;

create index ix_awv_transit_entry_abstract_entry_id on awv_transit_entry (abstract_entry_id);
alter table awv_transit_entry add constraint fk_awv_transit_entry_abstract_entry_id foreign key (abstract_entry_id) references awv_entry (id) on delete restrict on update restrict;

create index ix_bank_settings_e001_key_key_id on bank_settings (e001_key_key_id);
alter table bank_settings add constraint fk_bank_settings_e001_key_key_id foreign key (e001_key_key_id) references rsapublic_key (key_id) on delete restrict on update restrict;

create index ix_bank_settings_e002_key_key_id on bank_settings (e002_key_key_id);
alter table bank_settings add constraint fk_bank_settings_e002_key_key_id foreign key (e002_key_key_id) references rsapublic_key (key_id) on delete restrict on update restrict;

create index ix_bank_settings_tenant_id on bank_settings (tenant_id);
alter table bank_settings add constraint fk_bank_settings_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_bank_settings_x001_key_key_id on bank_settings (x001_key_key_id);
alter table bank_settings add constraint fk_bank_settings_x001_key_key_id foreign key (x001_key_key_id) references rsapublic_key (key_id) on delete restrict on update restrict;

create index ix_bank_settings_x002_key_key_id on bank_settings (x002_key_key_id);
alter table bank_settings add constraint fk_bank_settings_x002_key_key_id foreign key (x002_key_key_id) references rsapublic_key (key_id) on delete restrict on update restrict;

create index ix_bank_user_bank_id on bank_user (bank_id);
alter table bank_user add constraint fk_bank_user_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_bank_user_user_id on bank_user (user_id);
alter table bank_user add constraint fk_bank_user_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_bank_user_htd_info_bank_user_id on bank_user_htd_info (bank_user_id);
alter table bank_user_htd_info add constraint fk_bank_user_htd_info_bank_user_id foreign key (bank_user_id) references bank_user (id) on delete restrict on update restrict;

create index ix_cm_balance_account_id on cm_balance (account_id);
alter table cm_balance add constraint fk_cm_balance_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_cm_bank_bank_id on cm_bank (bank_id);
alter table cm_bank add constraint fk_cm_bank_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_cm_booking_account_id on cm_booking (account_id);
alter table cm_booking add constraint fk_cm_booking_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_cm_booking_page_id on cm_booking (page_id);
alter table cm_booking add constraint fk_cm_booking_page_id foreign key (page_id) references cm_page (id) on delete restrict on update restrict;

create index ix_cm_booking_parent_booking_id on cm_booking (parent_booking_id);
alter table cm_booking add constraint fk_cm_booking_parent_booking_id foreign key (parent_booking_id) references cm_booking (id) on delete restrict on update restrict;

create index ix_cm_booking_statement_id on cm_booking (statement_id);
alter table cm_booking add constraint fk_cm_booking_statement_id foreign key (statement_id) references cm_statement (id) on delete restrict on update restrict;

create index ix_cm_booking_filter_user_id on cm_booking_filter (user_id);
alter table cm_booking_filter add constraint fk_cm_booking_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_cm_charge_booking_id on cm_charge (booking_id);
alter table cm_charge add constraint fk_cm_charge_booking_id foreign key (booking_id) references cm_booking (id) on delete restrict on update restrict;

create index ix_cm_charge_statement_id on cm_charge (statement_id);
alter table cm_charge add constraint fk_cm_charge_statement_id foreign key (statement_id) references cm_statement (id) on delete restrict on update restrict;

create index ix_cm_charge_page_id on cm_charge (page_id);
alter table cm_charge add constraint fk_cm_charge_page_id foreign key (page_id) references cm_page (id) on delete restrict on update restrict;

create index ix_cm_check_user_id on cm_check (user_id);
alter table cm_check add constraint fk_cm_check_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_cm_check_account_id on cm_check (account_id);
alter table cm_check add constraint fk_cm_check_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_cm_check_statement_id on cm_check (statement_id);
alter table cm_check add constraint fk_cm_check_statement_id foreign key (statement_id) references cm_statement (id) on delete restrict on update restrict;

create index ix_cm_check_page_id on cm_check (page_id);
alter table cm_check add constraint fk_cm_check_page_id foreign key (page_id) references cm_page (id) on delete restrict on update restrict;

create index ix_cm_folder_tenant_id on cm_folder (tenant_id);
alter table cm_folder add constraint fk_cm_folder_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_cm_page_file_id on cm_page (file_id);
alter table cm_page add constraint fk_cm_page_file_id foreign key (file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_cm_page_statement_id on cm_page (statement_id);
alter table cm_page add constraint fk_cm_page_statement_id foreign key (statement_id) references cm_statement (id) on delete restrict on update restrict;

create index ix_cm_pdf_statement_account_id on cm_pdf_statement (account_id);
alter table cm_pdf_statement add constraint fk_cm_pdf_statement_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_cm_pdf_statement_bank_id on cm_pdf_statement (bank_id);
alter table cm_pdf_statement add constraint fk_cm_pdf_statement_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_cm_pdf_statement_local_file_id on cm_pdf_statement (local_file_id);
alter table cm_pdf_statement add constraint fk_cm_pdf_statement_local_file_id foreign key (local_file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_cm_statement_account_id on cm_statement (account_id);
alter table cm_statement add constraint fk_cm_statement_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_cm_statement_file_id on cm_statement (file_id);
alter table cm_statement add constraint fk_cm_statement_file_id foreign key (file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_cm_value_group_tenant_id on cm_value_group (tenant_id);
alter table cm_value_group add constraint fk_cm_value_group_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_cm_value_group_account_cm_value_group on cm_value_group_account (cm_value_group_id);
alter table cm_value_group_account add constraint fk_cm_value_group_account_cm_value_group foreign key (cm_value_group_id) references cm_value_group (id) on delete restrict on update restrict;

create index ix_cm_value_group_account_account on cm_value_group_account (account_id);
alter table cm_value_group_account add constraint fk_cm_value_group_account_account foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_cm_value_group_folder_cm_value_group on cm_value_group_folder (cm_value_group_id);
alter table cm_value_group_folder add constraint fk_cm_value_group_folder_cm_value_group foreign key (cm_value_group_id) references cm_value_group (id) on delete restrict on update restrict;

create index ix_cm_value_group_folder_cm_folder on cm_value_group_folder (cm_folder_id);
alter table cm_value_group_folder add constraint fk_cm_value_group_folder_cm_folder foreign key (cm_folder_id) references cm_folder (id) on delete restrict on update restrict;

create index ix_conversion_tenant_id on conversion (tenant_id);
alter table conversion add constraint fk_conversion_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_converter_format_tenant_id on converter_format (tenant_id);
alter table converter_format add constraint fk_converter_format_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_directory_scanner_bank_id on directory_scanner (bank_id);
alter table directory_scanner add constraint fk_directory_scanner_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_ds_bank_bank_id on ds_bank (bank_id);
alter table ds_bank add constraint fk_ds_bank_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_ds_open_order_bank_user_id on ds_open_order (bank_user_id);
alter table ds_open_order add constraint fk_ds_open_order_bank_user_id foreign key (bank_user_id) references bank_user (id) on delete restrict on update restrict;

create index ix_ds_open_order_order_data_id on ds_open_order (order_data_id);
alter table ds_open_order add constraint fk_ds_open_order_order_data_id foreign key (order_data_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_ds_open_order_payment_data_id on ds_open_order (payment_data_id);
alter table ds_open_order add constraint fk_ds_open_order_payment_data_id foreign key (payment_data_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_ds_open_order_bank_id on ds_open_order (bank_id);
alter table ds_open_order add constraint fk_ds_open_order_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_ds_open_order_signer_open_order_id on ds_open_order_signer (open_order_id);
alter table ds_open_order_signer add constraint fk_ds_open_order_signer_open_order_id foreign key (open_order_id) references ds_open_order (id) on delete restrict on update restrict;

create index ix_ds_order_details_bank_id on ds_order_details (bank_id);
alter table ds_order_details add constraint fk_ds_order_details_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_ds_order_details_data_file_id on ds_order_details (data_file_id);
alter table ds_order_details add constraint fk_ds_order_details_data_file_id foreign key (data_file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_ds_order_details_account_ds_order_details on ds_order_details_account (ds_order_details_id);
alter table ds_order_details_account add constraint fk_ds_order_details_account_ds_order_details foreign key (ds_order_details_id) references ds_order_details (id) on delete restrict on update restrict;

create index ix_ds_order_details_account_account on ds_order_details_account (account_id);
alter table ds_order_details_account add constraint fk_ds_order_details_account_account foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_ds_signing_info_ds_order_details_id on ds_signing_info (ds_order_details_id);
alter table ds_signing_info add constraint fk_ds_signing_info_ds_order_details_id foreign key (ds_order_details_id) references ds_order_details (id) on delete restrict on update restrict;

create index ix_export_file_workspace_file_id on export_file (workspace_file_id);
alter table export_file add constraint fk_export_file_workspace_file_id foreign key (workspace_file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_export_file_export_export_file on export_file_export (export_file_id);
alter table export_file_export add constraint fk_export_file_export_export_file foreign key (export_file_id) references export_file (id) on delete restrict on update restrict;

create index ix_export_file_export_automatic_export on export_file_export (automatic_export_id);
alter table export_file_export add constraint fk_export_file_export_automatic_export foreign key (automatic_export_id) references automatic_export (id) on delete restrict on update restrict;

create index ix_export_file_account_export_file on export_file_account (export_file_id);
alter table export_file_account add constraint fk_export_file_account_export_file foreign key (export_file_id) references export_file (id) on delete restrict on update restrict;

create index ix_export_file_account_account on export_file_account (account_id);
alter table export_file_account add constraint fk_export_file_account_account foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_exportfile_filter_user_id on exportfile_filter (user_id);
alter table exportfile_filter add constraint fk_exportfile_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_fetch_entry_bank_id on fetch_entry (bank_id);
alter table fetch_entry add constraint fk_fetch_entry_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_fetch_entry_file_id on fetch_entry (file_id);
alter table fetch_entry add constraint fk_fetch_entry_file_id foreign key (file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_fe_filter_user_id on fe_filter (user_id);
alter table fe_filter add constraint fk_fe_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_fe_filter_bank_id on fe_filter (bank_id);
alter table fe_filter add constraint fk_fe_filter_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_hac_entry_bank_id on hac_entry (bank_id);
alter table hac_entry add constraint fk_hac_entry_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_log_entry_actor_id on log_entry (actor_id);
alter table log_entry add constraint fk_log_entry_actor_id foreign key (actor_id) references bl_user (id) on delete restrict on update restrict;

create index ix_log_entry_tenant_id on log_entry (tenant_id);
alter table log_entry add constraint fk_log_entry_tenant_id foreign key (tenant_id) references tenant (id) on delete set null on update restrict;

create index ix_log_entry_account_id on log_entry (account_id);
alter table log_entry add constraint fk_log_entry_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_log_filter_user_id on log_filter (user_id);
alter table log_filter add constraint fk_log_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_login_session_user_id on login_session (user_id);
alter table login_session add constraint fk_login_session_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_notification_bank_id on notification (bank_id);
alter table notification add constraint fk_notification_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_notification_file_id on notification (file_id);
alter table notification add constraint fk_notification_file_id foreign key (file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_notification_send_id on notification (send_id);
alter table notification add constraint fk_notification_send_id foreign key (send_id) references send_entry (id) on delete restrict on update restrict;

create index ix_notification_filter_bank_id on notification_filter (bank_id);
alter table notification_filter add constraint fk_notification_filter_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_notification_filter_user_id on notification_filter (user_id);
alter table notification_filter add constraint fk_notification_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_notification_pmt_inf_notification_id on notification_pmt_inf (notification_id);
alter table notification_pmt_inf add constraint fk_notification_pmt_inf_notification_id foreign key (notification_id) references notification (id) on delete restrict on update restrict;

create index ix_notification_setting_bank_id on notification_setting (bank_id);
alter table notification_setting add constraint fk_notification_setting_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_notification_trx_notification_id on notification_trx (notification_id);
alter table notification_trx add constraint fk_notification_trx_notification_id foreign key (notification_id) references notification (id) on delete restrict on update restrict;

create index ix_notification_trx_pmt_inf_id on notification_trx (pmt_inf_id);
alter table notification_trx add constraint fk_notification_trx_pmt_inf_id foreign key (pmt_inf_id) references notification_pmt_inf (id) on delete restrict on update restrict;

create index ix_notification_trx_send_id on notification_trx (send_id);
alter table notification_trx add constraint fk_notification_trx_send_id foreign key (send_id) references send_entry (id) on delete restrict on update restrict;

create index ix_notification_trx_signed_payment_id on notification_trx (signed_payment_id);
alter table notification_trx add constraint fk_notification_trx_signed_payment_id foreign key (signed_payment_id) references pmt_signed (id) on delete restrict on update restrict;

create index ix_open_id_token_user_id on open_id_token (user_id);
alter table open_id_token add constraint fk_open_id_token_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_open_created_user_id on pmt_open (created_user_id);
alter table pmt_open add constraint fk_pmt_open_created_user_id foreign key (created_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_open_confirmed_user_id on pmt_open (confirmed_user_id);
alter table pmt_open add constraint fk_pmt_open_confirmed_user_id foreign key (confirmed_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_open_locking_user_id on pmt_open (locking_user_id);
alter table pmt_open add constraint fk_pmt_open_locking_user_id foreign key (locking_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_open_bank_id on pmt_open (bank_id);
alter table pmt_open add constraint fk_pmt_open_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_pmt_open_account_id on pmt_open (account_id);
alter table pmt_open add constraint fk_pmt_open_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_pmt_open_folder_id on pmt_open (folder_id);
alter table pmt_open add constraint fk_pmt_open_folder_id foreign key (folder_id) references pmt_folder (id) on delete restrict on update restrict;

create index ix_order_type_bank_id on order_type (bank_id);
alter table order_type add constraint fk_order_type_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_password_history_user_id on password_history (user_id);
alter table password_history add constraint fk_password_history_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_filter_user_id on pmt_filter (user_id);
alter table pmt_filter add constraint fk_pmt_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_folder_tenant_id on pmt_folder (tenant_id);
alter table pmt_folder add constraint fk_pmt_folder_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_pmt_originator_default_account_id on pmt_originator (default_account_id);
alter table pmt_originator add constraint fk_pmt_originator_default_account_id foreign key (default_account_id) references account (id) on delete restrict on update restrict;

create index ix_pmt_originator_tenant_id on pmt_originator (tenant_id);
alter table pmt_originator add constraint fk_pmt_originator_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_pmt_properties_bank_id on pmt_properties (bank_id);
alter table pmt_properties add constraint fk_pmt_properties_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_pmt_recipient_created_user_id on pmt_recipient (created_user_id);
alter table pmt_recipient add constraint fk_pmt_recipient_created_user_id foreign key (created_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_recipient_confirmed_user_id on pmt_recipient (confirmed_user_id);
alter table pmt_recipient add constraint fk_pmt_recipient_confirmed_user_id foreign key (confirmed_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_recipient_locking_user_id on pmt_recipient (locking_user_id);
alter table pmt_recipient add constraint fk_pmt_recipient_locking_user_id foreign key (locking_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_recipient_tenant_id on pmt_recipient (tenant_id);
alter table pmt_recipient add constraint fk_pmt_recipient_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_pmt_template_account_id on pmt_template (account_id);
alter table pmt_template add constraint fk_pmt_template_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_pmt_template_bank_id on pmt_template (bank_id);
alter table pmt_template add constraint fk_pmt_template_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_pmt_template_folder_id on pmt_template (folder_id);
alter table pmt_template add constraint fk_pmt_template_folder_id foreign key (folder_id) references pmt_folder (id) on delete restrict on update restrict;

create index ix_pmt_transfer_type_bank_id on pmt_transfer_type (bank_id);
alter table pmt_transfer_type add constraint fk_pmt_transfer_type_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_pdf_statements_filter_bank_id on pdf_statements_filter (bank_id);
alter table pdf_statements_filter add constraint fk_pdf_statements_filter_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_pdf_statements_filter_user_id on pdf_statements_filter (user_id);
alter table pdf_statements_filter add constraint fk_pdf_statements_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_periodic_created_user_id on pmt_periodic (created_user_id);
alter table pmt_periodic add constraint fk_pmt_periodic_created_user_id foreign key (created_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_periodic_confirmed_user_id on pmt_periodic (confirmed_user_id);
alter table pmt_periodic add constraint fk_pmt_periodic_confirmed_user_id foreign key (confirmed_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_periodic_locking_user_id on pmt_periodic (locking_user_id);
alter table pmt_periodic add constraint fk_pmt_periodic_locking_user_id foreign key (locking_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_periodic_bank_id on pmt_periodic (bank_id);
alter table pmt_periodic add constraint fk_pmt_periodic_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_pmt_periodic_account_id on pmt_periodic (account_id);
alter table pmt_periodic add constraint fk_pmt_periodic_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_pmt_periodic_folder_id on pmt_periodic (folder_id);
alter table pmt_periodic add constraint fk_pmt_periodic_folder_id foreign key (folder_id) references pmt_folder (id) on delete restrict on update restrict;

create index ix_preference_user_id on preference (user_id);
alter table preference add constraint fk_preference_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_preference_tenant_id on preference (tenant_id);
alter table preference add constraint fk_preference_tenant_id foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_protocol_setting_bank_id on protocol_setting (bank_id);
alter table protocol_setting add constraint fk_protocol_setting_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_ptk_entry_bank_id on ptk_entry (bank_id);
alter table ptk_entry add constraint fk_ptk_entry_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_scheduler_bank_id on scheduler (bank_id);
alter table scheduler add constraint fk_scheduler_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_scheduler_bank_user_id on scheduler (bank_user_id);
alter table scheduler add constraint fk_scheduler_bank_user_id foreign key (bank_user_id) references bank_user (id) on delete restrict on update restrict;

create index ix_scheduler_login_user_id on scheduler (login_user_id);
alter table scheduler add constraint fk_scheduler_login_user_id foreign key (login_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_send_entry_bank_id on send_entry (bank_id);
alter table send_entry add constraint fk_send_entry_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_send_entry_callback_id on send_entry (callback_id);
alter table send_entry add constraint fk_send_entry_callback_id foreign key (callback_id) references send_entry (id) on delete restrict on update restrict;

create index ix_send_entry_file_id on send_entry (file_id);
alter table send_entry add constraint fk_send_entry_file_id foreign key (file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_send_account_send_entry on send_account (send_entry_id);
alter table send_account add constraint fk_send_account_send_entry foreign key (send_entry_id) references send_entry (id) on delete restrict on update restrict;

create index ix_send_account_account on send_account (account_id);
alter table send_account add constraint fk_send_account_account foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_send_filter_account_id on send_filter (account_id);
alter table send_filter add constraint fk_send_filter_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_send_filter_bank_id on send_filter (bank_id);
alter table send_filter add constraint fk_send_filter_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_send_filter_user_id on send_filter (user_id);
alter table send_filter add constraint fk_send_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_pmt_signed_account_id on pmt_signed (account_id);
alter table pmt_signed add constraint fk_pmt_signed_account_id foreign key (account_id) references account (id) on delete restrict on update restrict;

create index ix_pmt_signed_booking_id on pmt_signed (booking_id);
alter table pmt_signed add constraint fk_pmt_signed_booking_id foreign key (booking_id) references cm_booking (id) on delete restrict on update restrict;

create index ix_pmt_signed_callback_id on pmt_signed (callback_id);
alter table pmt_signed add constraint fk_pmt_signed_callback_id foreign key (callback_id) references send_entry (id) on delete restrict on update restrict;

create index ix_pmt_signed_folder_id on pmt_signed (folder_id);
alter table pmt_signed add constraint fk_pmt_signed_folder_id foreign key (folder_id) references pmt_folder (id) on delete restrict on update restrict;

create index ix_pmt_signed_send_id on pmt_signed (send_id);
alter table pmt_signed add constraint fk_pmt_signed_send_id foreign key (send_id) references send_entry (id) on delete restrict on update restrict;

create index ix_simple_text_filter_user_id on simple_text_filter (user_id);
alter table simple_text_filter add constraint fk_simple_text_filter_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_sorting_user_id on sorting (user_id);
alter table sorting add constraint fk_sorting_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_bl_user_license_id on bl_user (license_id);
alter table bl_user add constraint fk_bl_user_license_id foreign key (license_id) references license (id) on delete restrict on update restrict;

create index ix_bl_user_web_license_id on bl_user (web_license_id);
alter table bl_user add constraint fk_bl_user_web_license_id foreign key (web_license_id) references license (id) on delete restrict on update restrict;

create index ix_bl_user_tenant_bl_user on bl_user_tenant (bl_user_id);
alter table bl_user_tenant add constraint fk_bl_user_tenant_bl_user foreign key (bl_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_bl_user_tenant_tenant on bl_user_tenant (tenant_id);
alter table bl_user_tenant add constraint fk_bl_user_tenant_tenant foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_bl_user_managed_tenant_bl_user on bl_user_managed_tenant (bl_user_id);
alter table bl_user_managed_tenant add constraint fk_bl_user_managed_tenant_bl_user foreign key (bl_user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_bl_user_managed_tenant_tenant on bl_user_managed_tenant (tenant_id);
alter table bl_user_managed_tenant add constraint fk_bl_user_managed_tenant_tenant foreign key (tenant_id) references tenant (id) on delete restrict on update restrict;

create index ix_user_effective_permission_bank_user_id on user_effective_permission (bank_user_id);
alter table user_effective_permission add constraint fk_user_effective_permission_bank_user_id foreign key (bank_user_id) references bank_user (id) on delete restrict on update restrict;

create index ix_user_permission_account_permission_id on user_permission (account_permission_id);
alter table user_permission add constraint fk_user_permission_account_permission_id foreign key (account_permission_id) references account_permission (id) on delete restrict on update restrict;

create index ix_user_permission_bank_user_id on user_permission (bank_user_id);
alter table user_permission add constraint fk_user_permission_bank_user_id foreign key (bank_user_id) references bank_user (id) on delete restrict on update restrict;

create index ix_user_permission_order_type_id on user_permission (order_type_id);
alter table user_permission add constraint fk_user_permission_order_type_id foreign key (order_type_id) references order_type (id) on delete restrict on update restrict;

create index ix_web_authn_yubikey_id on web_authn (yubikey_id);
alter table web_authn add constraint fk_web_authn_yubikey_id foreign key (yubikey_id) references yubikey (id) on delete cascade on update restrict;

create index ix_workspace_file_cluster_node_workspace_file on workspace_file_cluster_node (workspace_file_id);
alter table workspace_file_cluster_node add constraint fk_workspace_file_cluster_node_workspace_file foreign key (workspace_file_id) references workspace_file (id) on delete restrict on update restrict;

create index ix_workspace_file_cluster_node_cluster_node on workspace_file_cluster_node (cluster_node_id);
alter table workspace_file_cluster_node add constraint fk_workspace_file_cluster_node_cluster_node foreign key (cluster_node_id) references cluster_node (id) on delete restrict on update restrict;

create index ix_yubikey_user_id on yubikey (user_id);
alter table yubikey add constraint fk_yubikey_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_yubikey_history_user_id on yubikey_history (user_id);
alter table yubikey_history add constraint fk_yubikey_history_user_id foreign key (user_id) references bl_user (id) on delete restrict on update restrict;

create index ix_zip_filter_bank_id on zip_filter (bank_id);
alter table zip_filter add constraint fk_zip_filter_bank_id foreign key (bank_id) references bank_settings (id) on delete restrict on update restrict;

create index ix_pmt_open_order_type on pmt_open (order_type);
create index ix_pmt_open_file_type on pmt_open (file_type);
create index ix_pmt_periodic_order_type on pmt_periodic (order_type);
create index ix_pmt_periodic_file_type on pmt_periodic (file_type);
