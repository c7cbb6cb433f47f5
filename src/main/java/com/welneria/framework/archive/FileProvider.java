package com.welneria.framework.archive;

import java.io.File;

public interface FileProvider {
  File getFile();
}
