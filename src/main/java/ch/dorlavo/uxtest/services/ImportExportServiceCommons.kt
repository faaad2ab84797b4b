package ch.dorlavo.uxtest.services
