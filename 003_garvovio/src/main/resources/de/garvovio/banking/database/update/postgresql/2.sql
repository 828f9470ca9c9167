-- schema version 2: exchange rates keep the five decimals of the euro reference rates
alter table pmt_exchange_rate alter column exchange_rate type decimal(16,5);
