-- Arguments: table, id, name, type, value, then the key (id, name)
CREATE TABLE IF NOT EXISTS %s (%s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT, %s TEXT, PRIMARY KEY (%s, %s))
