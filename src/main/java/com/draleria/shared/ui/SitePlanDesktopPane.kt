package com.draleria.shared.ui
