package ch.dorlavo.uxtest.ui
