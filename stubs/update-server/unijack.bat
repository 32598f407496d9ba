rem Stand-in Windows-only file of Unijack 12.0.3: skipped on other systems
