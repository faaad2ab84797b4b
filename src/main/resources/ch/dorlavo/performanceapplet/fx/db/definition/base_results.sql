-- Arguments: table, id, date, s_id, m_id, d_max, d_avg, u_max, u_avg, rtt_min, rtt_avg (, date)
CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)
