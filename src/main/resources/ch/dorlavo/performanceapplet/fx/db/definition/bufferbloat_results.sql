-- Arguments: table, id, date, s_id, m_id, type, https, settings (, date)
CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT)
