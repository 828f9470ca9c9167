-- schema version 2: exchange rates keep the five decimals of the euro reference rates
alter table pmt_exchange_rate modify exchange_rate decimal(16,5);
-- the settlement key of an AWV entry line (E payment, V netting)
alter table awv_dika_entry add column settlement_key varchar(1);
alter table awv_dir_inv_entry add column settlement_key varchar(1);
alter table awv_transit_entry add column settlement_key varchar(1);
