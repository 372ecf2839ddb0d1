package io.github.quatetix.keyboard
