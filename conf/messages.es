# Texts of the web pages. Keys without a text here fall back to conf/messages.

formats.date=dd/MM/yyyy
