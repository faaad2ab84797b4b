package ch.dorlavo.uxtest.db
