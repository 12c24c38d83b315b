#include <foo.h>
#include <bar.h>

int app(void) { return foo() + bar(); }
