-- schema version 2: exchange rates keep the five decimals of the euro reference rates
alter table pmt_exchange_rate alter column exchange_rate decimal(16,5);
-- a VEU order whose signatures are complete is executed (DsOrderDetails.State.EXECUTED)
alter table ds_order_details drop constraint ck_ds_order_details_state;
alter table ds_order_details add constraint ck_ds_order_details_state check ( state in (0,1,2));
alter table send_filter drop constraint ck_send_filter_ds_state;
alter table send_filter add constraint ck_send_filter_ds_state check ( ds_state in (0,1,2));
-- the settlement key of an AWV entry line (E payment, V netting)
alter table awv_dika_entry add column settlement_key varchar(1);
alter table awv_dir_inv_entry add column settlement_key varchar(1);
alter table awv_transit_entry add column settlement_key varchar(1);
