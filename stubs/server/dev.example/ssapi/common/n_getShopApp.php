{"returncode": "100"}
