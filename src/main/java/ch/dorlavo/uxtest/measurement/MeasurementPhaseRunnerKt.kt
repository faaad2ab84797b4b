package ch.dorlavo.uxtest.measurement
